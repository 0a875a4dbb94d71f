/*
 * Base group model with a fixed id and a per-instance counter for child ids.
 */
package lannetor.expandable.viewmodel;

public abstract class GroupModelBase {
    private int id;
    private int nextChildId;

    public GroupModelBase(int id){

        this.id = id;
        this.nextChildId = 0;
    }

    public int getId() {
        return id;
    }

    /**
     * Post-increment: returns 0, then 1, then 2, and so on, for each group.
     */
    public int generateNewChildId() {
        return this.nextChildId++;
    }
}
