/**
 * The vibration component that ComponentFactory creates; the game calls none of its members.
 */
public final class Vibrator {
}
