package cz.alvidor.fit.lagodali.xstitch.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Octree color quantization. Every pixel's color is a path of eight levels through the tree, one
 * bit of red, green and blue per level; the deepest nodes, those referenced by fewest pixels first,
 * are then merged into their parent until no more than the asked number of leaves remain.
 */
public class Quantize
{
    private static final int MAX_DEPTH = 8;

    /**
     * One node of the octree. Every node sums the colors of all the pixels below it, so merging
     * children into their parent needs no further arithmetic.
     */
    private static class Node
    {
        private final int level;
        private Node[] children;
        private int childCount;
        private boolean leaf;
        private long pixelCount;
        private long redSum;
        private long greenSum;
        private long blueSum;

        Node(int level)
        {
            this.level = level;
            this.leaf = (level == MAX_DEPTH);
        }
    }

    /**
     * Returns the palette of at most maxColors opaque ARGB colors, each the average of the pixels
     * of one octree leaf. pixels holds ARGB colors in [row][column]; alpha is ignored.
     */
    public static int[] quantizeImage(int[][] pixels, int maxColors)
    {
        // levels.get(i) holds the inner nodes of depth i.
        List<List<Node>> levels = new ArrayList<>();
        for (int i = 0; i < MAX_DEPTH; i++)
        {
            levels.add(new ArrayList<Node>());
        }

        Node root = new Node(0);
        int leafCount = 0;
        for (int[] row : pixels)
        {
            for (int color : row)
            {
                if (insert(root, color, levels))
                {
                    leafCount++;
                }
            }
        }

        // Merges the deepest inner nodes first, those with fewest pixels first. An inner node of
        // the deepest level left holds only leaves, so merging it removes its children and turns
        // it into one leaf.
        for (int level = MAX_DEPTH - 1; level >= 0 && leafCount > maxColors; level--)
        {
            List<Node> nodes = levels.get(level);
            Collections.sort(nodes, new Comparator<Node>()
            {
                @Override
                public int compare(Node a, Node b)
                {
                    return Long.compare(a.pixelCount, b.pixelCount);
                }
            });
            for (int i = 0; i < nodes.size() && leafCount > maxColors; i++)
            {
                Node node = nodes.get(i);
                leafCount -= node.childCount - 1;
                node.children = null;
                node.childCount = 0;
                node.leaf = true;
            }
        }

        List<Integer> palette = new ArrayList<>();
        collectColors(root, palette);
        int[] result = new int[palette.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = palette.get(i);
        }
        return result;
    }

    /**
     * Adds the color to every node on its path down to its leaf. Returns true when a new leaf
     * was created.
     */
    private static boolean insert(Node root, int color, List<List<Node>> levels)
    {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        Node node = root;
        boolean newLeaf = false;
        while (true)
        {
            node.pixelCount++;
            node.redSum += red;
            node.greenSum += green;
            node.blueSum += blue;
            if (node.leaf)
            {
                return newLeaf;
            }

            // The child index takes bit (7 - level) of red, green and blue, so the first level
            // splits the color cube at its middle.
            int shift = 7 - node.level;
            int index = (((red >> shift) & 1) << 2)
                    | (((green >> shift) & 1) << 1)
                    | ((blue >> shift) & 1);
            if (node.children == null)
            {
                node.children = new Node[8];
                levels.get(node.level).add(node);
            }
            if (node.children[index] == null)
            {
                Node child = new Node(node.level + 1);
                node.children[index] = child;
                node.childCount++;
                newLeaf = child.leaf;
            }
            node = node.children[index];
        }
    }

    /**
     * Adds the average color of every leaf under node, as opaque ARGB, to palette.
     */
    private static void collectColors(Node node, List<Integer> palette)
    {
        if (node.leaf)
        {
            if (node.pixelCount > 0)
            {
                int red = (int) ((node.redSum + node.pixelCount / 2) / node.pixelCount);
                int green = (int) ((node.greenSum + node.pixelCount / 2) / node.pixelCount);
                int blue = (int) ((node.blueSum + node.pixelCount / 2) / node.pixelCount);
                palette.add(0xFF000000 | (red << 16) | (green << 8) | blue);
            }
            return;
        }
        if (node.children != null)
        {
            for (Node child : node.children)
            {
                if (child != null)
                {
                    collectColors(child, palette);
                }
            }
        }
    }
}
