package de.belsanex.g4b.listener;

/**
 * Interface, which ensures implementing the rotate method, which is called by the 
 * orientation sensor listeners, if the device's orientation has been changed.
 */
public interface IRotatorImage {


    /**
     * Called on each orientation update with the rotation to apply.
     */
    public void rotate(float rotate);
}
