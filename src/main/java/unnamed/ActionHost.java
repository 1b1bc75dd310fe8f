package unnamed;

/** Marks a view that hosts a collapsible action view. */
public interface ActionHost {
}
