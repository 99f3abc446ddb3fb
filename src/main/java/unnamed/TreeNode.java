package unnamed;

/**
 * Node of a 256-way byte trie mapping byte sequences to values.
 */
public final class TreeNode {
	private int value;
	private TreeNode[] children = new TreeNode[256];

	public TreeNode(int value) {
		this.value = value;
	}

	/**
	 * Gives each child the value of its own byte, so every single-byte sequence is present.
	 */
	public final void initChildren() {
		for (int i = 0; i < children.length; i++)
			children[i] = new TreeNode(i);
	}

	public final int getValue() {
		return value;
	}

	public final TreeNode getChild(byte index) {
		// Map the signed byte to 0..255

		int zeroIndex = index;
		if (index < 0) // shift up 256 to 0
			zeroIndex += 256;

		return children[zeroIndex];
	}

	public final int findValue(ByteBuilder value) {
		TreeNode node = findNode(value);
		if (node == null)
			return -1;

		return node.value;
	}

	/**
	 * An empty builder returns this node itself.
	 */
	public final TreeNode findNode(ByteBuilder value) {
		byte[] bytes = value.toByteArray();

		TreeNode root = this;
		for (int i = 0; i < bytes.length; i++) {
			// Map the signed byte to 0..255

			int zeroIndex = bytes[i];
			if (zeroIndex < 0) // shift up 256 to 0
				zeroIndex += 256;

			root = root.children[zeroIndex];
			if (root == null)
				return null;
		}

		return root;
	}

	/**
	 * bb must be non-empty, and every byte but the last must already lead to an existing node.
	 */
	public final void insert(ByteBuilder bb, int value) {
		byte[] bytes = bb.toByteArray();

		TreeNode root = this;
		for (int i = 0; i < bytes.length - 1; i++) {
			// for each byte in the stream
			// except the last

			// Map the signed byte to 0..255

			int zeroIndex = bytes[i];
			if (zeroIndex < 0) // shift up 256 to 0
				zeroIndex += 256;

			root = root.children[zeroIndex];
		}

		// now on last node
		// insert leaf

		// Map the signed byte to 0..255

		int zeroIndex = bytes[bytes.length - 1];
		if (zeroIndex < 0) // shift up 256 to 0
			zeroIndex += 256;

		// Replaces any existing child, dropping the subtree below it.
		root.children[zeroIndex] = new TreeNode(value);
	}
}
