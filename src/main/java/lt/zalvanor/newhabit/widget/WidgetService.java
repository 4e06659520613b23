/*
 * Binds the list widget's remote adapter, set up in renderListWidgets, to a WidgetViewsFactory
 * created on the application context.
 */
package lt.zalvanor.newhabit.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(WidgetService.this.getApplicationContext());
    }
}
