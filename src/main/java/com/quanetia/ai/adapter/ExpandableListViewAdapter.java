/*
 * Builds the fixed two-level menu of the main screen's ExpandableListView. init runs once from the
 * constructor and fills five groups, each with an icon and a title, and child rows for the first
 * four groups, keyed by group index. Tapping a child row starts the activity class stored in its
 * bean. The last group has no children and acts as a button instead: it collapses the other groups
 * when hosted by AIMainActivity. It then opens the ID card screen or the Bluetooth device picker,
 * depending on BluetoothManager.checkConnect.
 */
package com.quanetia.ai.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.activity.AIBluetoothDeviceActivity;
import com.quanetia.ai.activity.AIFaceAnalysisActivity;
import com.quanetia.ai.activity.AIFaceRecognitionActivity;
import com.quanetia.ai.activity.AIFaceRegisterActivity;
import com.quanetia.ai.activity.AIFingerVeinRecognizeActivity;
import com.quanetia.ai.activity.AIFingerVeinRegisterActivity;
import com.quanetia.ai.activity.AIFingerprintRecognitionActivity;
import com.quanetia.ai.activity.AIFingerprintRegisterActivity;
import com.quanetia.ai.activity.AIIDCardRecognizeActivity;
import com.quanetia.ai.activity.AIMainActivity;
import com.quanetia.ai.activity.AIPalmActivity;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExpandableListViewAdapter extends BaseExpandableListAdapter {
    private Activity mContext;
    /**
     * The order of groups here sets their positions, and the integer keys of item_map must match
     * those positions.
     */
    private List<ExpandleBean> group_list = new ArrayList<>();
    private HashMap<Integer, List<ChildBean>> item_map = new HashMap<>();

    public ExpandableListViewAdapter(Activity context) {
        mContext = context;
        init();
    }

    private void init() {
        //初始化一级菜单数据
        group_list.add(new ExpandleBean(R.drawable.ai_ic_face, mContext.getString(R.string.str_face_recognition)));
        group_list.add(new ExpandleBean(R.drawable.ai_ic_fingerprint, mContext.getString(R.string.str_fingerprint_recognition)));
        group_list.add(new ExpandleBean(R.drawable.ai_ic_vein, mContext.getString(R.string.str_vein_recogition)));
        group_list.add(new ExpandleBean(R.drawable.ai_ic_palmprints, mContext.getString(R.string.str_palmprint_recogition)));
        // The witness entry is the fifth group, at index 4. It gets no list in item_map, so it has
        // zero children, and getGroupView treats it as the action row.
        group_list.add(new ExpandleBean(R.drawable.ai_ic_witness, mContext.getString(R.string.str_witness)));

        //初始化二级菜单对象
        List<ChildBean> faceBean = new ArrayList<>();
        faceBean.add(new ChildBean(R.drawable.ai_ic_face_analysis, mContext.getString(R.string.str_face_analysis), AIFaceAnalysisActivity.class));
        faceBean.add(new ChildBean(R.drawable.ai_ic_face_register, mContext.getString(R.string.str_face_register), AIFaceRegisterActivity.class));
        faceBean.add(new ChildBean(R.drawable.ai_ic_face_distinguish, mContext.getString(R.string.str_face_recognition), AIFaceRecognitionActivity.class));
        item_map.put(0, faceBean);

        List<ChildBean> fingerprintBean = new ArrayList<>();
        fingerprintBean.add(new ChildBean(R.drawable.ai_ic_fingerprint_register, mContext.getString(R.string.str_fingerprint_register), AIFingerprintRegisterActivity.class));
        fingerprintBean.add(new ChildBean(R.drawable.ai_ic_fingerprint_distinguish, mContext.getString(R.string.str_fingerprint_recognition), AIFingerprintRecognitionActivity.class));
        item_map.put(1, fingerprintBean);


        List<ChildBean> veinBean = new ArrayList<>();
        veinBean.add(new ChildBean(R.drawable.ai_ic_vein_distinguish, mContext.getString(R.string.str_vein_register), AIFingerVeinRegisterActivity.class));
        veinBean.add(new ChildBean(R.drawable.ai_ic_vein_vein, mContext.getString(R.string.str_vein_recogition), AIFingerVeinRecognizeActivity.class));
        item_map.put(2, veinBean);

        List<ChildBean> palmBean = new ArrayList<>();
        // Both palm entries start AIPalmActivity with no extras, and only their icon and title
        // differ.
        palmBean.add(new ChildBean(R.drawable.ai_ic_palmprints_register, mContext.getString(R.string.str_palmprints_register), AIPalmActivity.class));
        palmBean.add(new ChildBean(R.drawable.ai_ic_palmprints_distinguish, mContext.getString(R.string.str_palmprint_recogition), AIPalmActivity.class));
        item_map.put(3, palmBean);
    }

    //获得一级菜单的个数
    @Override
    public int getGroupCount() {
        return group_list.size();
    }

    //获得某个一级菜单下二级菜单的个数
    @Override
    public int getChildrenCount(int groupPosition) {
        List<ChildBean> list = item_map.get(groupPosition);
        // A group with no map entry, such as index 4, gets a null list and reports 0 children.
        return list == null || list.size() <= 0 ? 0 : list.size();
    }

    //获得某个一级菜单
    @Override
    public ExpandleBean getGroup(int groupPosition) {
        return group_list.get(groupPosition);
    }

    //获得某个一级菜单下的二级菜单
    @Override
    public ChildBean getChild(int groupPosition, int childPosition) {
        List<ChildBean> list = item_map.get(groupPosition);
        // A group without a list yields null, and a childPosition past the list end throws from
        // List.get.
        return list == null || list.size() <= 0 ? null : list.get(childPosition);
    }

    //获得一级菜单的id
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    //获得某个一级菜单下二级菜单的id，二级菜单在其一级菜单内排序
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    //id是否稳定
    @Override
    public boolean hasStableIds() {
        // Positions work as stable ids because the lists are never changed after init.
        return true;
    }

    // 指定位置相应的组视图
    //返回值：指定一级菜单位置、是否展开状态，显示View，显示内容的parent。返回该一级菜单最后要显示的View组件
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent means the root's layout_* attributes are not applied
            // against the list.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expendlist_group, null);
            GroupHolder groupHolder = new GroupHolder();
            groupHolder.tvGroupName = convertView.findViewById(R.id.tv_group_name);
            groupHolder.ivArrow = convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(groupHolder);
        }
        // Both fresh and recycled rows read their holder from the tag set just above on first
        // inflation.
        GroupHolder finalGroupHolder = (GroupHolder) convertView.getTag();
        // With five groups, only groupPosition 4 counts as last.
        final boolean isLast = groupPosition == getGroupCount() - 1;
        if (!isLast) {
            if (!isExpanded) {
                finalGroupHolder.ivArrow.setBackgroundResource(R.drawable.ai_ic_arrow_down);
            } else {
                finalGroupHolder.ivArrow.setBackgroundResource(R.drawable.ai_ic_arrow_up);
            }
        } else {
            // The arrow is cleared explicitly, because a recycled row may still show an arrow from
            // an earlier group.
            finalGroupHolder.ivArrow.setBackground(null);
        }
        finalGroupHolder.tvGroupName.setText(getGroup(groupPosition).name);
        setLeftDrawable(getGroup(groupPosition).icon, finalGroupHolder.tvGroupName);
        if (isLast) {
            // A click listener on the row consumes the tap, so the list does not try to expand
            // this childless group. The tap runs the launch logic below instead.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The other groups are collapsed first, so the menu is folded when the user
                    // returns from the launched screen.
                    if (mContext instanceof AIMainActivity) {
                        for (int j = 0; j < getGroupCount(); j++) {
                            if (j != groupPosition) {
                                ((AIMainActivity) mContext).collapseGroup(j);
                            }
                        }
                    }
                    if (BluetoothManager.checkConnect()) {
                        mContext.startActivity(new Intent(mContext, AIIDCardRecognizeActivity.class));
                    } else {
                        mContext.startActivity(new Intent(mContext, AIBluetoothDeviceActivity.class));
                    }
                }
            });
        } else {
            // A row recycled from the last group drops its listener, so this group expands again.
            convertView.setOnClickListener(null);
            // setOnClickListener makes a view clickable even when the listener is null. Clickable
            // is turned off again so the row stops consuming taps and the list can expand or
            // collapse it.
            convertView.setClickable(false);
        }
        return convertView;
    }

    //返回值：指定一级菜单的icon, 设置给TextView
    private void setLeftDrawable(int icon, TextView tv) {
        Drawable LeftDrawable = mContext.getResources().getDrawable(icon);
        // setCompoundDrawables draws nothing without bounds, so bounds are set to the drawable's
        // minimum size, e.g. 0,0 to its intrinsic width and height.
        LeftDrawable.setBounds(0, 0, LeftDrawable.getMinimumWidth(), LeftDrawable.getMinimumHeight());
        tv.setCompoundDrawables(LeftDrawable, null, null, null);
    }

    //返回相应的二级菜单View
    //返回值：指定一级菜单位置、二级菜单位置、是否是最后一个二级菜单、显示View、显示内容的parent
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ItemHolder itemHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expendlist_child, null);
            // The ItemHolder constructor stores itself in the view's tag, which is what lets
            // recycled views take the else branch.
            itemHolder = new ItemHolder(convertView);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        // The list asks for children only below getChildrenCount, which is 0 for groups without a
        // list, so bean is not null here.
        ChildBean bean = getChild(groupPosition, childPosition);

        itemHolder.tvChildName.setText(bean.name);
        setLeftDrawable(bean.icon, itemHolder.tvChildName);

        // The listener is replaced on every bind, so a recycled row opens the screen of its
        // current bean, not the one it last showed.
        convertView.setOnClickListener(new ChildOnClickListener(bean.classzz));
        return convertView;
    }

    //当选择子节点的时候，调用该方法
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    //组对应的view
    class GroupHolder {
        public TextView tvGroupName;
        public ImageView ivArrow;
    }

    //子类对应的view
    class ItemHolder {
        public TextView tvChildName;

        public ItemHolder(View itemView) {
            tvChildName = itemView.findViewById(R.id.tv_child_name);
            // Setting the tag here is the only place it is set, so every child view must be
            // created through this constructor.
            itemView.setTag(this);
        }
    }

    //一级数据项的javabean类
    private class ExpandleBean {
        /**
         * Drawable resource id shown to the left of the name by setLeftDrawable.
         */
        int icon;
        String name;

        public ExpandleBean(int icon, String name) {
            this.icon = icon;
            this.name = name;
        }
    }

    //子类数据对象的javabean类
    private class ChildBean extends ExpandleBean {
        /**
         * Activity class started when this child row is tapped.
         */
        Class classzz;

        public ChildBean(int icon, String childName, Class classzz) {
            super(icon, childName);
            this.classzz = classzz;
        }

    }

    //子类textview点击事件
    private class ChildOnClickListener implements View.OnClickListener {
        Class classzz;

        public ChildOnClickListener(Class classzz) {
            this.classzz = classzz;
        }

        @Override
        public void onClick(View v) {
            // The host Activity is used as the context, so the new screen joins the current task
            // without extra intent flags.
            mContext.startActivity(new Intent(mContext, classzz));
        }
    }
}
