/*
 * Sizes an expandable list to its content. UpdateLayout sets the height to 50dp and records the
 * child count. Each group click then toggles between that collapsed height and one grown by 36dp
 * per child.
 */
package ralretec.com.filmbox.objects;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

public class ExpListView extends ExpandableListView {
    int last_height = 0;
    /**
     * One flag for the whole view, flipped by any group click whichever group was clicked.
     */
    Boolean opened = false;
    int childcount = 0;
    public ExpListView(Context context) {
        super(context);
        this.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent,
                                        android.view.View v, int groupPosition, long id) {

                UpdateOnGroupClick(parent,
                        v, groupPosition, id);

                // Returning false lets the list still expand or collapse the group itself.
                return false;
            }
        });
    }
    private void UpdateOnGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        Integer px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        Integer pxchild = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        opened = !opened;
        if(opened){
            // Adds to the current height, so with density 1 and 3 children a 50px list becomes 50
            // + 36 × 3 = 158px.
            last_height += pxchild * childcount;
        }
        else{
            last_height = px;
        }
        UpdateHeight(last_height);
    }

    public void UpdateLayout(int childcount)
    {
        Integer px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        UpdateHeight(px);
        this.childcount = childcount;
    }

    /**
     * The view must already have layout params, since this edits the object returned by
     * getLayoutParams.
     */
    private void UpdateHeight(int height)
    {
        last_height = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = last_height;
        setLayoutParams(params);
    }
}
