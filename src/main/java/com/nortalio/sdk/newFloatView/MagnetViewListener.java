package com.nortalio.sdk.newFloatView;

/**
 * Told by a {@link FloatingMagnetView} when it is tapped and when it is taken off the screen.
 */
public interface MagnetViewListener {

    void onRemove(FloatingMagnetView magnetView);

    void onClick(FloatingMagnetView magnetView);
}
