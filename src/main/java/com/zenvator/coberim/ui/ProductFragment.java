/*
 * Shows three product lists (ordered, unordered, apply-order) as pages of a swipeable pager, with
 * a radio group acting as tabs. initViews inflates one layout holding all three pages, keeps
 * references to the list panels, detaches the pages and hands them to the inner adapter, which
 * adds and removes those same views. Checking a tab recolours the buttons and moves the pager, and
 * each page change asks that page's panel to load products.
 */
package com.zenvator.coberim.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.widget.ApplyOrderProductListPanel;
import com.zenvator.coberim.widget.CustomViewPager;
import com.zenvator.coberim.widget.OrderedProductListPanel;
import com.zenvator.coberim.widget.UnOrderedProductListPanel;

import java.util.ArrayList;
import java.util.List;

public class ProductFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	RadioGroup radioGroup;
	private List<View> pageViews;
	private CustomViewPager pager;
	private ApplyOrderProductListPanel applyOrderProductListPanel;
	private UnOrderedProductListPanel unOrderedProductListPanel;
	private OrderedProductListPanel orderedProductListPanel;
	User self;

	public ProductFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_tab_product, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		// initViews runs before the superclass hook, and it relies on getView(), which already
		// returns the view inflated by onCreateView at this point.
		initViews(view);
		super.onViewCreated(view, savedInstanceState);
	}

	private void initViews(View view) {
		radioGroup=(RadioGroup) findViewById(R.id.product_tab_view);

		radioGroup.setOnCheckedChangeListener(this);
		pageViews = new ArrayList<View>();
		View panel = LayoutInflater.from(getActivity()).inflate(
				R.layout.paper_home_cells, null);
		orderedProductListPanel = (OrderedProductListPanel) panel
				.findViewById(R.id.orderedProductList);
		unOrderedProductListPanel = (UnOrderedProductListPanel) panel
				.findViewById(R.id.unoderedProductList);
		applyOrderProductListPanel = (ApplyOrderProductListPanel) panel
				.findViewById(R.id.applyOrderProductList);
		// The order of these adds fixes the page indexes: 0 ordered, 1 unordered, 2 apply-order,
		// which onCheckedChanged and onPageSelected both assume.
		pageViews.add(panel.findViewById(R.id.orderedProductPanel));
		pageViews.add(panel.findViewById(R.id.unoderedProductPanel));
		pageViews.add(panel.findViewById(R.id.applyOrderProductPanel));
		((ViewGroup) panel).removeAllViews();

		pager = (CustomViewPager) getView().findViewById(R.id.view_pager);
		pager.setAdapter(new ViewPaperAdapter(pageViews));
		// With three pages and a limit of three, every page stays attached once created.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(this);

	}



	/**
	 * This runs after onViewCreated, so the panels are already set here.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		orderedProductListPanel.loadProducts();
		refreshOrderedProductList();
	}

	/**
	 * Public so that other code can trigger a server reload of the ordered list.
	 */
	public void refreshOrderedProductList() {
		orderedProductListPanel.readyToLoadProductFromServer();
	}



	@Override
	public void onResume() {
		// The current user is read again on every resume, so a switch of user is picked up.
		self = SettingUtils.getInstance(getActivity()).getCurrentUser();
		super.onResume();
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The children are styled by position (0 ordered, 1 unordered, 2 apply-order): the checked
		// one gets white text and the others blue, so the radio group's child order must match.
		switch (checkedId){
			case R.id.ordered_model:
				((RadioButton)group.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
				((RadioButton)group.getChildAt(1)).setTextColor(Color.parseColor("#0079ff"));
				((RadioButton)group.getChildAt(2)).setTextColor(Color.parseColor("#0079ff"));
				pager.setCurrentItem(0);
				break;
			case R.id.apply_order_model:
				((RadioButton)group.getChildAt(0)).setTextColor(Color.parseColor("#0079ff"));
				((RadioButton)group.getChildAt(1)).setTextColor(Color.parseColor("#0079ff"));
				((RadioButton)group.getChildAt(2)).setTextColor(Color.parseColor("#ffffff"));
				pager.setCurrentItem(2);
				break;
			case R.id.unordered_model:
				((RadioButton)group.getChildAt(0)).setTextColor(Color.parseColor("#0079ff"));
				((RadioButton)group.getChildAt(1)).setTextColor(Color.parseColor("#ffffff"));
				((RadioButton)group.getChildAt(2)).setTextColor(Color.parseColor("#0079ff"));
				pager.setCurrentItem(1);
				break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Loading runs on every selection, so returning to a page loads its list again.
		switch (position) {
		case 0:
			orderedProductListPanel.loadProducts();
			break;
		case 1:
			unOrderedProductListPanel.loadProducts();
			break;
		case 2:
			applyOrderProductListPanel.loadProducts();
			break;
		}

	}

	/**
	 * Serves the fixed list of prebuilt pages instead of creating views.
	 */
	public class ViewPaperAdapter extends PagerAdapter {

		List<View> pageViews;

		public ViewPaperAdapter(List<View> pageViews) {

			this.pageViews = pageViews;
		}

		public int getCount() {

			return pageViews.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			// Identity works because instantiateItem returns the page view itself as the key
			// object.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView(pageViews.get(position));
		}

		/**
		 * The same view object is added and returned, which is what isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}


}
