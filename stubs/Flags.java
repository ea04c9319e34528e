// Stand-in for the build flags of an outside add-on. extraMode shows the third main-menu entry
// and lets the credits lead to page 25; off here, as the add-on is not part of the project.
public final class Flags {
	public static boolean extraMode;
}
