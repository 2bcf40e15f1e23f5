package action;

/**
 * Chooses target actions for a list.
 */
public interface ActionFilter {

	boolean accept(TargetAction ta);
}
