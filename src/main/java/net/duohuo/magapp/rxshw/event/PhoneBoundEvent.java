package net.duohuo.magapp.rxshw.event;

/**
 * Posted on the app's bus when the user's phone has been bound or replaced.
 */
public class PhoneBoundEvent {
}
