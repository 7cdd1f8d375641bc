public final class Flags {

	/**
	 * This is copied once when Flags is initialised, so later changes to Engine.enabled do not
	 * show here.
	 */
	public static final boolean enabled = Engine.enabled;
}
