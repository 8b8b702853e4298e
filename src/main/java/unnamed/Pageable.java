package unnamed;

/**
 * A layout whose focus moves by whole pages on UP and DOWN.
 */
public interface Pageable {
    public abstract int getPageSize();
}
