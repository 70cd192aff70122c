/*
 * Shows a list of DivisionData groups as an expandable list, with each group's StudentData
 * children under it. Group rows show divisionName. Child rows show the student name and a checkbox
 * tied to that child's bSelected flag. When bShowGroupCheckButton is set, each group row gets its
 * own checkbox that switches the group's bListOn and sets every child's bSelected to match.
 * Otherwise, child text is colored by bRead. The adapter keeps the list it was given and writes
 * selections into those DivisionData objects, so the caller reads the results from its own list.
 */
package com.lorriza.g1230ac.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorriza.g1230ac.R;

import java.util.ArrayList;

class GeneralExpandableListAdapter extends BaseExpandableListAdapter {

	// 父の項目のリスト
	ArrayList<DivisionData> multilist;
	Context ctx;
	Handler handler;
	boolean bShowGroupCheckButton; // グループのチェックボタンを表示するかしないか

	// コンストラクタ
	public GeneralExpandableListAdapter(Context ctx,
			ArrayList<DivisionData> _multilist,
			BaseExpandableListAdapter _mlistAdapter, Handler _handler, boolean _bShowGroupCheckButton) {

		this.ctx = ctx;
		this.multilist = _multilist;
		this.mlistAdapter = _mlistAdapter;
		this.handler = _handler;
		this.bShowGroupCheckButton = _bShowGroupCheckButton;
	}

	BaseExpandableListAdapter mlistAdapter;

	// 子を取得getChild
	public Object getChild(int groupPosition, int childPosition) {
		return multilist.get(groupPosition).mDetail
				.get(childPosition).studentName;
	}

	// ChildId
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are plain positions, so the same ID repeats in every group.
		return childPosition;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	// ChildIdの数
	public int getChildrenCount(int groupPosition) {
		return multilist.get(groupPosition).mDetail.size();
	}

	// getGroup
	public Object getGroup(int groupPosition) {
		return multilist.get(groupPosition).divisionName;
	}

	// GroupIDの数
	public int getGroupCount() {
		return multilist.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * IDs are positions, so they stay tied to the same item only while groups and children are not
	 * inserted, removed or reordered.
	 */
	public boolean hasStableIds() {
		return true;
	}

	// convertView が null の場合はレイアウトを生成する
	public View getConvertView(View v, int resourceId) {
		// A recycled row is reused as is. Group rows all share one layout because
		// bShowGroupCheckButton is fixed at construction. Inflating with a null root leaves the
		// layout's own root layout parameters unapplied.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resourceId, null);
		}

		return v;
	}

	// GroupViewを取得
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (bShowGroupCheckButton) {
			convertView = getConvertView(convertView,
					R.layout.multiselect_group);
			CheckBox cb = (CheckBox) convertView
					.findViewById(R.id.checkBoxGroup);

			// The listener is replaced on every bind, so a recycled row always acts on the
			// groupPosition it currently shows.
			cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// チェックボタンが押された場合
					if (multilist.get(groupPosition).bListOn == false) {
						multilist.get(groupPosition).bListOn = true;
						for (int j = 0; j < multilist.get(groupPosition).mDetail
								.size(); j++) {
							multilist.get(groupPosition).mDetail.get(j).bSelected = true;
						}
					} else {
						multilist.get(groupPosition).bListOn = false;
						for (int j = 0; j < multilist.get(groupPosition).mDetail
								.size(); j++) {
							multilist.get(groupPosition).mDetail.get(j).bSelected = false;
						}
					}
					// The redraw rebinds the child rows, so their checkboxes pick up the new
					// bSelected values.
					notifyDataSetChanged();// 再描画を要求する
				}

			});
			// setChecked does not trigger the click listener, so restoring the state here never
			// toggles the group.
			if (multilist.get(groupPosition).bListOn == true) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		}
		else {
			convertView = getConvertView(convertView,
					R.layout.check_group);
		}

		TextView groupTV = (TextView) convertView.findViewById(R.id.groupName);
		groupTV.setText(multilist.get(groupPosition).divisionName);

		return convertView;
	}

	// ChildViewを取得
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final StudentData s_data = multilist.get(groupPosition).mDetail.get(childPosition);

		convertView = getConvertView(convertView, R.layout.multiselect_child);

		TextView childTV = (TextView) convertView.findViewById(R.id.childName);
		if (!"http://db.example".contains("dbserver9")) {
			childTV.setText(s_data.studentName);
		} else {
			childTV.setText(s_data.studentID + " " + s_data.studentName);
		}

		// bRead が正の場合は赤色で時刻を付加、負の場合は赤色、それ以外は黒色で表示
		// グループのチェックボタンを表示する場合は文字色を変化させない
		if (bShowGroupCheckButton == false) {
		// A positive bRead adds the in and out times, giving text such as "name (in/out)".
		if (s_data.bRead > 0) {
			childTV.setTextColor(Color.RED);
			childTV.setText(childTV.getText() + " (" + s_data.in_time + "/" + s_data.out_time+ ")");
		} else if (s_data.bRead < 0) {
			childTV.setTextColor(Color.RED);
		} else {
			childTV.setTextColor(Color.BLACK);
			}
		}

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox);
		// The listener is swapped before setChecked below runs. Otherwise, a recycled row's old
		// listener would write the new state into the StudentData that row showed before.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean bChecked) {
				if (bChecked) {
					s_data.bSelected = true;
				} else {
					s_data.bSelected = false;
				}
			}
		});

		if (s_data.bSelected == false) {
			cb.setChecked(false);
		} else {
			cb.setChecked(true);
		}

		return convertView;
	}

	/**
	 * Every child row can be selected.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
