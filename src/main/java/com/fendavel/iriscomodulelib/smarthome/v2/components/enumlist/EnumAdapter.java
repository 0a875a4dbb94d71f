/*
 * List adapter that shows each value as a row with its translated, capitalized name, an icon on
 * the left and a tick on the right for the selected row. Icons come from a map keyed by value,
 * with a default resource for values missing from it. The selected position is set from outside
 * and shows up the next time rows are drawn.
 */
package com.fendavel.iriscomodulelib.smarthome.v2.components.enumlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.homeguard.R;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.iriscomodulelib.smarthome.v2.utils.Utils;

import java.util.List;
import java.util.Map;

public class EnumAdapter<T> extends BaseAdapter
{
    private static final String TAG = "EnumAdapter";

    private LayoutInflater layoutInflater;
    private List<T> enumList;
    /**
     * Maps each value to a drawable resource id; values without an entry use defaultResource.
     */
    private Map<T, Integer> resources;

    private final int defaultResource;
    private final Context context;
    /**
     * Position of the ticked row; -1 matches no position, so no row shows a tick.
     */
    private int selected = -1;

    public EnumAdapter(@NonNull final LayoutInflater layoutInflater, @NonNull final List<T> enumList, @NonNull final Map<T, Integer> resources, final int defaultResource, @NonNull final Context context)
    {
        this.layoutInflater = layoutInflater;
        this.enumList = enumList;
        this.resources = resources;
        this.defaultResource = defaultResource;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        Log.i(TAG, String.format("getCount, size=%d", enumList.size()));
        return enumList.size();
    }

    @Override
    public T getItem(int position)
    {
        return enumList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        Log.i(TAG, "getView, position=" + position);
        // Reuses a recycled row when given one and inflates a new row only otherwise.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.shv2_comp_enum_list_item, parent, false);
        final T value = enumList.get(position);
        final TextView name = convertView.findViewById(R.id.enum_name);
        // toString gives the lookup key for translation, and the translated result is then
        // capitalized.
        name.setText(Utils.capitalize(Utils.translate(context,value.toString())));
        final Integer resource = resources.get(value);

        if (resource == null)
            LogDebug.w(TAG, String.format("No icon defined for %s, using default", value));

        // Left drawable is the icon, right is the tick or null. Both are set on every call, so a
        // recycled row drops a stale tick.
        name.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,resource == null ? defaultResource : resource),null, position == selected ? ContextCompat.getDrawable(context,R.drawable.tick) : null,null);
        return convertView;
    }

    public int getSelected()
    {
        return selected;
    }

    /**
     * Only stores the position; rows show the new tick only when getView runs again.
     */
    public void setSelected(int selected)
    {
        this.selected = selected;
    }
}
