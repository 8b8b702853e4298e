package unnamed;

public final class SizeLayout implements Layout {

    public static final SizeLayout INSTANCE = new SizeLayout();

    /**
     * Each child is sized to its preferred pair, or to its absolute origin when that is null.
     * Children with neither keep their size and are left out of the extent. Nested containers
     * are laid out before their own pair is read.
     */
    public final void layout(ComponentContainer container) {

        int maxWidth = 0, maxHeight = 0;
        for (int index = 0; index < container.children.size(); index++) {
            Component child;
            if ((child = (Component) container.children.elementAt(index)) instanceof ComponentContainer)
                ((ComponentContainer) child).layout.layout((ComponentContainer) child);

            int[] size;
            if ((size = child.getPreferredSize()) == null)
                size = child.getDefaultSize();

            if (size == null)
                continue;

            int right, bottom;
            child.width = size[0];
            child.height = size[1];
            right = child.width + child.x;
            bottom = child.height + child.y;
            if (right > maxWidth)
                maxWidth = right;
            if (bottom > maxHeight)
                maxHeight = bottom;
        }
        int[] size;
        // Without a preferred pair the container takes the larger of its origin and the farthest
        // child edge. Origin (10,5) with children reaching (40,30) gives (40,30).
        if ((size = container.getPreferredSize()) == null) {
            int[] fallbackSize;
            fallbackSize = container.getDefaultSize();
            container.width = fallbackSize[0] > maxWidth ? fallbackSize[0] : maxWidth;
            container.height = fallbackSize[1] > maxHeight ? fallbackSize[1] : maxHeight;
        }else {
            container.width = size[0];
            container.height = size[1];
        }
    }
}
