package de.belsanex.g4b;

/**
 * This interface defines all methods that are used to remove registered location manager updates.
 * */
public interface ILocationManagerProvider {

    /**
     * Method to remove all registered location manager updates.
     * */
    public void removeLocationManagerUpdates();

}
