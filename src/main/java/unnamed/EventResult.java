package unnamed;

/**
 * What a bundle listener answers to ITMUIEventListener.onTrigger. The bundle's listeners answer
 * null.
 */
public class EventResult {
}
