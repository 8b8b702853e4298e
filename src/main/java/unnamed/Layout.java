package unnamed;

/**
 * Placement algorithm of a container: sets the position and size of its children.
 */
public interface Layout {
    public abstract void layout(ComponentContainer container);
}
