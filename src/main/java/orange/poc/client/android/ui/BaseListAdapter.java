package orange.poc.client.android.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Title: BaseListAdapter</p>
 * <p>Description: List item adapter.</p>
 */
public class BaseListAdapter extends BaseAdapter implements Filterable {

    final Object lock = new Object();
    List items;
    ArrayList backupItems;

    private int itemLayoutResource;
    private LayoutInflater inflater;

    private Context context;

    private int dropDownLayoutResource;

    private int textViewResourceId = 0;
    private ArrayFilter filter;
    private boolean dataChanged = true;

    /**
     * Constructor.
     * @param ctx         Interface to application's global information
     * @param collection  The objects to represent in the ListView.
     */
    public BaseListAdapter(final Context ctx, final List collection) {
        init(ctx, collection);
    }

    /**
     * Constructor.
     * @param ctx     Interface to application's global information
     * @param items   The objects to represent in the ListView.
     */
    public BaseListAdapter(final Context ctx, final Object[] items) {
        this(ctx, Arrays.asList(items));
    }

    /**
     * createViewFromResource.
     * @param position        item position
     * @param convertView     a view to be elected the content of view to
     *                        display
     * @param parent          viewgroup to fill in the view
     * @param resource        root view to be used when calling
     *                        infalte()
     * @return                viewgroup's content
     */
    private View createViewFromResource(final int position,
                                        View convertView,
                                        final ViewGroup parent,
                                        final int resource) {
        View view;

        if (convertView == null) {
            view = this.inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        TextView text;

        try {
            if (this.textViewResourceId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(
                        this.textViewResourceId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter",
                  "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                "ArrayAdapter requires the resource ID "
                + "to be a TextView", e);
        }

        Object item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }

    /**
     * init.
     * @param ctx        Interface to application's global information
     * @param colle      The objects to represent in the ListView.
     */
    private void init(final Context ctx, final List colle) {
        this.context = ctx;
        this.inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dropDownLayoutResource = android.R.layout.simple_list_item_1;
        this.itemLayoutResource = android.R.layout.simple_list_item_1;
        this.items = colle;
        this.textViewResourceId = 0;
    }

    @Override
    public int getCount() {
         return this.items.size();
    }

    @Override
    public View getDropDownView(final int position,
                                final View convertView,
                                final ViewGroup parent) {
        return createViewFromResource(
                      position, convertView, parent,
                      this.dropDownLayoutResource);
    }

    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new ArrayFilter(this);
        }
        return this.filter;
    }

    @Override
    public Object getItem(final int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        return createViewFromResource(
                      position, convertView, parent,
                      this.itemLayoutResource);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.dataChanged = true;
    }
}
