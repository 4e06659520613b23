package lt.zalvanor.newhabit.widget.data.models;

public class Single {

    public String habit;
    /**
     * An int, so an unassigned widget reads 0 rather than null.
     */
    public int widget;
}
