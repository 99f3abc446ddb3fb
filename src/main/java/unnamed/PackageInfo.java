/*
 * A plain record of one package's details, which PackageDetailScreen fills from a server reply and
 * shows.
 */
package unnamed;

final class PackageInfo {
    /**
     * 应用标识.
     */
    long packageId;

    /**
     * 应用名称.
     */
    String name;

    /**
     * 是否需要收费.
     */
    boolean paid;

    /**
     * 应用包的大小.
     */
    String size;

    /**
     * 应用版本号.
     */
    String version;

    /**
     * 对应应用的所有者.
     */
    String author;

    /**
     * 下载次数.
     */
    String downloadCount;

    /**
     * 应用代码.
     */
    String ebanCode;
}
