/*
 * Base child model holding an int id fixed at construction; uniqueness is not checked.
 */
package lannetor.expandable.viewmodel;

public abstract class ChildModelBase {
    private int id;

    public ChildModelBase(int id){
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
