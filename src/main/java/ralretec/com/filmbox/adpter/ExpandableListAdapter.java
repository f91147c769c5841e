package ralretec.com.filmbox.adpter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ralretec.com.filmbox.config.MenuElement;

/**
 * Side menu group: one group row (the element's name, 50dp) and one 36dp row per sub-element,
 * the heights ExpListView sizes itself with.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private MenuElement group;
    private ArrayList<MenuElement> children;
    private Typeface font;

    public ExpandableListAdapter(Context context, MenuElement group, ArrayList<MenuElement> children, AssetManager assets)
    {
        this.context = context;
        this.group = group;
        this.children = children;
        this.font = Typeface.createFromAsset(assets, "fonts/Helvetica.otf");
    }

    @Override
    public int getGroupCount()
    {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return children.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return group;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return GetRow(convertView, group.name, 50, 10);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        return GetRow(convertView, children.get(childPosition).name, 36, 25);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    private TextView GetRow(View convertView, String text, int heightDp, int paddingLeftDp)
    {
        TextView txt;
        if (convertView instanceof TextView)
            txt = (TextView) convertView;
        else
        {
            txt = new TextView(context);
            txt.setTypeface(font);
            txt.setTextColor(Color.WHITE);
            txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        txt.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Dp(heightDp)));
        txt.setPadding(Dp(paddingLeftDp), 0, 0, 0);
        txt.setText(text);
        return txt;
    }

    private int Dp(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
