package tmax.webt;

/**
 * A conversation (DialogueQueue) and the error that ends one (WebtDialogueException).
 */
public interface Dialogue {
}
