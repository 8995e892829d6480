package com.zenvator.coberim.db;

import android.content.Context;

import com.zenvator.coberim.bean.ApplyStatus;

import java.util.List;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;

/**
 * 产品的订阅状态，与FinalDb保存的StateCategory为同一张表
 * @ClassName StateCategoryDBHandler
 */
public class StateCategoryDBHandler {
	private static StateCategoryDBHandler handler = null;
	private Context context;

	protected StateCategoryDBHandler(Context context) {
		this.context = context;
	}

	/**
	 * Created on the first call only; a context passed later is ignored.
	 */
	public static StateCategoryDBHandler getInstance(Context context) {
		if (handler == null) {
			handler = new StateCategoryDBHandler(context);
		}
		return handler;
	}

	/**
	 * Writes the row back by its key, so the category must come from, or have been saved to, the
	 * table.
	 */
	public synchronized void saveProduct(StateCategory category) {
		FinalDb.create(context).update(category);
	}

	/**
	 * 已订阅的产品全部改为未申请
	 */
	public synchronized void resetAllOrderedProducts() {
		FinalDb db = FinalDb.create(context);
		for (StateCategory category : getOrderedProductList()) {
			category.setApplyStatus(ApplyStatus.None.GetValue());
			db.update(category);
		}
	}

	public List<StateCategory> getOrderedProductList() {
		return FinalDb.create(context).findAllByWhere(StateCategory.class,
				"applyStatus=" + ApplyStatus.OK.GetValue());
	}

	public List<StateCategory> getApplyOrderProductList() {
		return FinalDb.create(context).findAllByWhere(StateCategory.class,
				"applyStatus=" + ApplyStatus.Applied.GetValue());
	}

	/**
	 * The cateIds of ordered and applied products as quoted SQL literals joined by commas, e.g.
	 * "'101','102'", or "" when there are none.
	 */
	public String getOrderedAndAppliedProductIds() {
		List<StateCategory> list = FinalDb.create(context).findAllByWhere(StateCategory.class,
				"applyStatus in (" + ApplyStatus.Applied.GetValue() + "," + ApplyStatus.OK.GetValue() + ")");
		StringBuilder buffer = new StringBuilder();
		for (StateCategory category : list) {
			if (buffer.length() > 0) {
				buffer.append(",");
			}
			buffer.append("'").append(String.valueOf(category.getCateId()).replace("'", "''")).append("'");
		}
		return buffer.toString();
	}
}
