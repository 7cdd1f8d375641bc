public final class Flags {

	/**
	 * This is copied once when Flags is initialised, so later changes to GameState.enabled do not
	 * show here.
	 */
	public static final boolean enabled = GameState.enabled;
}
