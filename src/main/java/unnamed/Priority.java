/*
 * Seven priority levels for executor tasks; DEFAULT is used when no level is given.
 */
package unnamed;

public enum Priority {
	UI_TOP, UI_NORMAL, UI_LOW, DEFAULT, BG_TOP, BG_NORMAL, BG_LOW;
}
