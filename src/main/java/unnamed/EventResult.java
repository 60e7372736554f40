package unnamed;

/**
 * What a bundle listener answers to ITMUIEventListener.onTrigger (UIEventResult of
 * ArEventListener is this class). The bundle's listeners answer null.
 */
public class EventResult {
}
