/*
 * Plain holder for one tracking's date, value and result, all strings.
 */
package lt.zalvanor.newhabit.widget.data.tempModels;

public class Tracking {
    public String trackingDate;
    public String value;
    public String result;
}
