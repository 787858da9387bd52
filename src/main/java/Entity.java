/**
 * Placeholder type of a GameCanvas field that no code reads or writes; it has no members.
 */
public final class Entity {
}
