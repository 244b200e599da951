/*
 * Turns a flat list of categories into a tree linked by parentId and trims it to the categories
 * the user can reach through purchased products. buildTree makes one TreeNode per category and
 * marks each leaf that has a purchase group id equal to a purchased product's id. It then attaches
 * every node under its parent, or under a root whose category is null. prune removes nodes tagged
 * as a CategoryType and subtrees with no purchased leaf. The returned CategoryTree keeps the root
 * and the id-to-node map, which still holds pruned nodes.
 */
package tv.fenlebex.library.managers.store.impl.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.store.api.Category;
import tv.fenlebex.library.managers.store.api.CategoryType;
import tv.fenlebex.library.managers.store.api.model.Product;
import tv.fenlebex.library.managers.store.api.model.SubscriptionProduct;

public class CategoryTreeBuilder {

    /**
     * Builds the full tree and returns only its root, without the id map.
     */
    public TreeNode buildRoot(List<Category> categories,
                              List<SubscriptionProduct> purchasedProducts) {
        return buildTree(categories, purchasedProducts).getRoot();
    }

    public CategoryTree buildTree(List<Category> categories,
                                  List<SubscriptionProduct> purchasedProducts) {
        TreeNode root = new TreeNode(null);
        // With duplicate ids, the later category replaces the earlier one here, and the second
        // loop then adds that one node once per duplicate.
        Map<String, TreeNode> idToCategoryTreeNodeMap = new HashMap<>();
        for (Category c : categories) {
            TreeNode node = new TreeNode(c);
            idToCategoryTreeNodeMap.put(c.getId(), node);

            // Only leaves are checked; the first purchase group id equal to a product id sets
            // purchased, and both loops stop.
            if (node.isLeaf()) {
                for (String purchaseGroupId : c.getPurchaseGroupIds()) {
                    for (Product product : purchasedProducts) {
                        if (purchaseGroupId.equals(product.getId())) {
                            node.purchased = true;
                            break;
                        }
                    }
                    if (node.purchased) {
                        break;
                    }
                }
            }
        }

        // A second pass is needed because a parent may come after its children in the list, and
        // every node must exist before linking. Children keep list order.
        for (Category category : categories) {
            // A null or unknown parentId finds no node, so that category hangs under the root.
            TreeNode parentNode = idToCategoryTreeNodeMap.get(category.getParentId());
            TreeNode node = idToCategoryTreeNodeMap.get(category.getId());
            // Nodes without a known parent are attached to the root
            if (parentNode == null) {
                parentNode = root;
            }
            parentNode.addChild(node);
            node.setParent(parentNode);
        }

        prune(root);
        return new CategoryTree(root, idToCategoryTreeNodeMap);
    }

    /**
     * Walks the tree depth-first and removes through the iterator so the LinkedList can change
     * during the loop. Only the root has a null category, so getCategory on a child is never null.
     */
    public void prune(TreeNode rootNode) {
        Iterator<TreeNode> nodesInCurrentLevel = rootNode.getChildren().iterator();

        while (nodesInCurrentLevel.hasNext()) {
            TreeNode childNode = nodesInCurrentLevel.next();
            boolean isCategoryRemoved = false;

            if (org.apache.commons.lang3.StringUtils.isNotBlank(childNode.getCategory().getTag())) {
                // CategoryType tags are distinct, so at most one remove runs for each node.
                for (CategoryType type : CategoryType.values()) {
                    if (childNode.getCategory().getTag().toLowerCase().equals(type.getTag())) {
                        nodesInCurrentLevel.remove();
                        isCategoryRemoved = true;
                    }
                }
            }

            if (!isCategoryRemoved) {
                // isFiltered looks at the subtree before it is pruned. A folder whose only
                // purchased leaf is tagged "new" is kept, then loses that leaf in the recursive
                // call and stays empty.
                if (childNode.isFiltered()) {
                    nodesInCurrentLevel.remove();
                } else {
                    prune(childNode);
                }
            }
        }
    }

    /**
     * Wraps one category, or null for the root, with its parent link, its lazily created children
     * and a purchased flag that only buildTree sets.
     */
    public static class TreeNode {
        private Category category;
        private TreeNode parent;
        private List<TreeNode> children;
        private boolean purchased = false;

        TreeNode(Category category) {
            this.category = category;
        }

        public Category getCategory() {
            return category;
        }

        public List<TreeNode> getChildren() {
            if (children == null) {
                children = new LinkedList<>();
            }
            return children;
        }

        /**
         * Uses the category's own leaf flag, not the child count, and the root is never a leaf.
         */
        public boolean isLeaf() {
            return category != null && category.isLeaf();
        }

        public void setParent(TreeNode parent) {
            this.parent = parent;
        }

        public void addChild(TreeNode child) {
            getChildren().add(child);
        }

        @Override
        public String toString() {
            // Prints the node's title, or "root", followed by its children recursively.
            return String.format("%s:%s", category != null ? category.getTitle() : "root", getChildren().toString());
        }

        /**
         * A leaf is filtered unless it is purchased. A non-leaf is filtered only if every child
         * is, and a non-leaf with no children is filtered. For a folder with one bought leaf and
         * one unbought leaf, true & false gives false, so the folder is kept. The &= operator
         * visits all children.
         */
        public boolean isFiltered() {
            boolean isFiltered = true;

            if (!isLeaf()) {
                if (getChildren().size() != 0) {
                    for (TreeNode child : getChildren()) {
                        isFiltered &= child.isFiltered();
                    }
                }
            } else {
                isFiltered = !purchased;
            }

            return isFiltered;
        }
    }

    /**
     * Pairs the pruned root with the map of every node built, keyed by category id.
     */
    public static class CategoryTree {
        private TreeNode root;
        private Map<String, TreeNode> nodes;

        CategoryTree(TreeNode root, Map<String, TreeNode> nodes) {
            this.root = root;
            this.nodes = nodes;
        }

        public TreeNode getRoot() {
            return root;
        }
    }

}
