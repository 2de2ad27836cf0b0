package de.belsanex.g4b;

import de.belsanex.g4b.pojo.POI;

/**
 * Interface for adding a POI to a List.
 * */
public interface IPostExecuteCommand {

    /**
     * Method to add a poi to List.
     * @param poi {@link POI}
     */
    public void addItem(POI poi);

}
