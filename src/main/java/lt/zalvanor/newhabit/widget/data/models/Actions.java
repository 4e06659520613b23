package lt.zalvanor.newhabit.widget.data.models;

/**
 * Plain holder of two strings; both stay null until assigned.
 */
public class Actions {

    public String type;
    public String value;
}
