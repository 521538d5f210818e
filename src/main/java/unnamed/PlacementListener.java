package unnamed;

/**
 * Placement completion listener
 */
public interface PlacementListener {

    /**
     * When slot insertion is complete
     * @param mt slot number
     * @param item Placed GameUnit instance
     */
    void onPlaced(int id, GameUnit unit);
}
