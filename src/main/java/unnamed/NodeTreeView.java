package unnamed;

/**
 * The view that holds a tree of TreeNode rows: it gives the lock and is told when a node is laid
 * out, clicked or removed.
 */
public interface NodeTreeView {
	Object getLock();
	void updateNodeLayout(TreeNode node);
	void handleNodeClick(TreeNode node);
	void onNodeRemoved(TreeNode node);
	void relayout();
	void repaint();
}
