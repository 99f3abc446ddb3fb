package unnamed;

//
// This class holds the location of an entry inside archive
//

final class CfsEntryInfo {
	long offset = 0;
	long length = 0;
	boolean compressed = true;

	CfsEntryInfo(CfsArchive archive) {
	}
}
