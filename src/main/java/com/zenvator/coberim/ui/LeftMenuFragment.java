/*
 * Builds a two-level category menu in an expandable list and routes clicks on it to
 * switchFragment. On activity creation a background thread hands the asset enterprise_config.xml
 * to MenuDataWithoutGroupParser together with mHandler and message code 0. A list delivered as
 * what 0 is sorted and grouped by parent on a second thread, which posts what 1 back. The what 1
 * branch copies the groups into groupCateList and childCateListMap, the two fields CategoryAdapter
 * reads, then refreshes the list. Group titles, children and the all-messages view each call
 * switchFragment, the last with null.
 */
package com.zenvator.coberim.ui;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.parse.MenuDataWithoutGroupParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brileno.lib.bean.StateCategory;

public class LeftMenuFragment extends Fragment {

  private static final String TAG = LeftMenuFragment.class.getSimpleName();

  private TextView tvAllMsg;
  private ExpandableListView lvMenu;
  private List<StateCategory> groupCateList;
  private Map<StateCategory, List<StateCategory>> childCateListMap;
  private CategoryAdapter categoryAdapter;

  private List<Map<StateCategory, List<StateCategory>>> categoryDataList;

  /**
   * Created without a Looper argument, so it binds to the looper of the thread that constructs the
   * fragment. Both worker threads post here, which keeps every write to the adapter's fields and
   * the notifyDataSetChanged call on that thread.
   */
  private Handler mHandler = new Handler() {

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {
        case 0:

          List<StateCategory> cateList = (List<StateCategory>) msg.obj;
          // A null or empty list stops here, so no grouping thread starts and the menu keeps
          // whatever it showed.
          if (cateList == null || cateList.size() <= 0) {
            return;
          }

          readyToCheckCateList(cateList);

          break;

        case 1:

          // Kept in the field as well as flattened below; a null or empty result leaves the
          // current menu untouched.
          categoryDataList = (List<Map<StateCategory, List<StateCategory>>>) msg.obj;

          if (categoryDataList == null || categoryDataList.size() <= 0) {
            return;
          }

          List<StateCategory> newGroupCateList = new ArrayList<StateCategory>();
          Map<StateCategory, List<StateCategory>> newChildCateListMap = new HashMap<StateCategory, List<StateCategory>>();
          // Flattens the ordered list of single-entry maps: each map's key becomes the next group,
          // in the order readyToCheckCateList built them, and its sub-list goes into one merged
          // map. Example: [{P1:[A,B]}, {P2:[C]}] yields groups [P1, P2] and the map {P1:[A,B],
          // P2:[C]}.
          for (Map<StateCategory, List<StateCategory>> mapItem : categoryDataList) {
            newChildCateListMap.putAll(mapItem);
            for (StateCategory parentCate : mapItem.keySet()) {
              newGroupCateList.add(parentCate);
            }
          }

          // The existing list and map instances are refilled when present rather than replaced.
          if (groupCateList == null) {
            groupCateList = newGroupCateList;
          } else {
            groupCateList.clear();
            groupCateList.addAll(newGroupCateList);
          }

          if (childCateListMap == null) {
            childCateListMap = newChildCateListMap;
          } else {
            childCateListMap.clear();
            childCateListMap.putAll(newChildCateListMap);
          }

          // categoryAdapter is set in onActivityCreated before any load starts, so it exists by
          // the time a message arrives.
          categoryAdapter.notifyDataSetChanged();

          break;

        default:
          break;
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.left_menu_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initView(view);
  }

  private void initView(View view) {
    tvAllMsg = (TextView) view.findViewById(R.id.tv_all_msg);
    lvMenu = (ExpandableListView) view.findViewById(R.id.lv_menu);

    tvAllMsg.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // The entry check plus disabling the view during the call makes a click arriving while one
        // is in progress return at once; finally re-enables the view even if switchFragment
        // throws.
        if (!v.isEnabled()) {
          return;
        }

        try {
          v.setEnabled(false);
          switchFragment(null);
        } catch (Exception e) {
          Log.e(TAG, "check all msg. Exception.", e);
        } finally {
          v.setEnabled(true);
        }

      };
    });
    lvMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
          int groupPosition, long id) {
        // Returning false leaves the list's default expand and collapse handling in place.
        return false;
      }
    });
    lvMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

      @Override
      public boolean onChildClick(ExpandableListView parent, View v,
          int groupPosition, int childPosition, long id) {
        // The child is looked up through the adapter, so positions map into the childCateListMap
        // entry of the group at groupPosition; returning true marks the click as handled.
        StateCategory cate = (StateCategory) categoryAdapter.getChild(
            groupPosition, childPosition);
        switchFragment(cate);
        return true;
      }
    });
  }

  private void switchFragment(StateCategory cate) {

    // Returns early when the fragment is not attached to an activity.
    if (getActivity() == null) {
      return;
    }

    if (getActivity() instanceof MainActivity) {
      MainActivity fca = (MainActivity) getActivity();
      Fragment newContent = new MsgContentFragment(cate);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onViewCreated, so lvMenu is already bound by initView; the adapter is attached
    // before loading starts so the handler's notifyDataSetChanged has a target.
    categoryAdapter = new CategoryAdapter();
    lvMenu.setAdapter(categoryAdapter);
    readyToLoadMenuData();
  }

  public void readyToLoadMenuData() {

    // Reading the asset and parsing happen off the calling thread. The parser receives mHandler
    // and the code 0, matching the branch that starts grouping; any exception is only printed,
    // leaving the menu as it was.
    Thread loadCateListThread = new Thread() {
      public void run() {

        MenuDataWithoutGroupParser parser = new MenuDataWithoutGroupParser(getActivity(),
            mHandler, 0);
        String configPath = "enterprise_config.xml";
        try {
          parser.parseMenu(getActivity().getAssets().open(configPath));
        } catch (IOException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }

      };
    };

    loadCateListThread.start();
  }

  protected void readyToCheckCateList(final List<StateCategory> cateList) {

    // Sorts and groups on a worker thread, then returns the result to mHandler as what 1. The sort
    // is in place, so the list object passed in is reordered.
    Thread thread = new Thread() {
      @Override
      public void run() {

        // sort by cate parent id asc and cate id asc
        Collections.sort(cateList, new Comparator<StateCategory>() {

          // Orders by parent id first, then by category id, so all children of one parent end up
          // adjacent, which the grouping loop below depends on.
          @Override
          public int compare(StateCategory lhs, StateCategory rhs) {
            String lhsParentCateId = lhs.getParentCateId();
            String rhsParentCateId = rhs.getParentCateId();
            if (!lhsParentCateId.equalsIgnoreCase(rhsParentCateId)) {
              return lhsParentCateId.compareTo(rhsParentCateId);
            } else {
              return lhs.getCateId().compareTo(rhs.getCateId());
            }
          }
        });

        List<Map<StateCategory, List<StateCategory>>> categoryDataList = new ArrayList<Map<StateCategory, List<StateCategory>>>();
        // map parent cate with sub cates.
        Map<StateCategory, List<StateCategory>> pcMap = null;
        // sub cates
        List<StateCategory> subCateList = null;
        StateCategory parentCate = null;
        // Single pass over the sorted list: a new parent is created from the child's parent id and
        // name whenever the parent id changes, and each child is appended to the current parent's
        // list. Example: (P1,A), (P1,B), (P2,C) gives [{P1:[A,B]}, {P2:[C]}].
        for (StateCategory cate : cateList) {
          if (parentCate != null) {

            // Compared case-insensitively against the id of the created parent, which was copied
            // from an earlier child's parent id.
            if (!cate.getParentCateId().equalsIgnoreCase(parentCate.getCateId())) {
              // find another parent cate
              pcMap = null;
              subCateList = null;
              parentCate = null;
            }
          }

          if (parentCate == null) {
            // add a new parent cate
            parentCate = new StateCategory();
            parentCate.setCateId(cate.getParentCateId());
            parentCate.setName(cate.getParentCateName());

            pcMap = new HashMap<StateCategory, List<StateCategory>>();
            subCateList = new ArrayList<StateCategory>();
            pcMap.put(parentCate, subCateList);
            categoryDataList.add(pcMap);

          }

          subCateList.add(cate);
        }

        // listadapter notify dataset changed.
        Message msg = mHandler.obtainMessage(1);
        msg.obj = categoryDataList;
        mHandler.sendMessage(msg);

      };
    };

    thread.start();
  }

  /**
   * Reads groupCateList and childCateListMap directly, so it reflects whatever the what 1 branch
   * last wrote; ids are plain positions and hasStableIds is false.
   */
  public class CategoryAdapter extends BaseExpandableListAdapter {

    /**
     * Initialised when the adapter is constructed in onActivityCreated, while getActivity() is
     * attached.
     */
    private LayoutInflater inflater = LayoutInflater.from(getActivity());

    @Override
    public int getGroupCount() {
      // Reports zero groups until the first what 1 message fills the fields. The per-group lookups
      // below assume both fields are set and that each group key has a list in the map, which
      // holds because the what 1 branch fills both from the same maps.
      return groupCateList == null ? 0 : groupCateList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      List<StateCategory> childCateListItem = childCateListMap.get(groupCateList
          .get(groupPosition));
      return childCateListItem.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return groupCateList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      List<StateCategory> childCateListItem = childCateListMap.get(groupCateList
          .get(groupPosition));
      return childCateListItem.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public View getGroupView(final int groupPos, final boolean isExpand, View convertView,
        ViewGroup groupParent) {
      // Reuses convertView when the list supplies one and inflates only otherwise; the title,
      // arrow and listeners are rebound on every call.
      View groupView = null;
      if (convertView == null) {
        groupView = inflater.inflate(R.layout.group_listview_item, null);
      } else {
        groupView = convertView;
      }
      TextView tvGroupCateTitle = (TextView) groupView
          .findViewById(R.id.tv_group_cate_title);
      final StateCategory category = (StateCategory) getGroup(groupPos);
      tvGroupCateTitle.setText(category == null ? "" : category.getName());

      ImageView ivArrowRight = (ImageView) groupView.findViewById(R.id.iv_arrow_right);
      // The arrow points down for an expanded group and right for a collapsed one.
      if (isExpand) {
        ivArrowRight.setBackgroundResource(R.drawable.ic_listitem_arrow_down);
      } else {
        ivArrowRight.setBackgroundResource(R.drawable.ic_listitem_arrow_right);
      }

      groupView.setOnTouchListener(new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // consume the touch so the list's own group click does not fire
          return true;
        }
      });

      // The title opens the group's own category via switchFragment instead of expanding it.
      tvGroupCateTitle.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          switchFragment(category);
        }
      });

      View arrowRightLayout = groupView.findViewById(R.id.arrow_right_layout);
      arrowRightLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Toggles using isExpand as captured when this view was bound.
          if (isExpand) {
            lvMenu.collapseGroup(groupPos);
          } else {
            lvMenu.expandGroup(groupPos);
          }
        }
      });

      return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup groupParent) {
      View childView = null;
      if (convertView == null) {
        childView = inflater.inflate(R.layout.child_listview_item, null);
      } else {
        childView = convertView;
      }
      TextView tvChildCateTitle = (TextView) childView
          .findViewById(R.id.tv_child_cate_title);
      // Same lookup as getChild; a null entry shows an empty title.
      StateCategory category = (StateCategory) getChild(groupPosition, childPosition);
      tvChildCateTitle.setText(category == null ? "" : category.getName());
      return childView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Children must be selectable for the OnChildClickListener set in initView to receive
      // clicks.
      return true;
    }
  }
}
