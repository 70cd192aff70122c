/*
 * Shows institute managers as expandable groups, each listing the divisions it is mapped to as
 * children, and turns button taps into server changes. A group's button opens a five-item menu:
 * delete the manager, regenerate its key, add a division, rename it, or share its key. Each server
 * action sends message 5 to the handler, then runs a DBHandler call on a new thread and reports
 * the outcome back only through that handler. Code 0 is sent on an "ok" reply and 2, 3, 4 or 6
 * otherwise. The managers list is read both while binding views and from those threads.
 */
package com.lorriza.g1230ac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorriza.g1230ac.DBHandler;
import com.lorriza.g1230ac.Helper;
import com.lorriza.g1230ac.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Group i is managers.get(i) and its children are that manager's mDetail entries in list order, so
 * both counts and lookups come straight from the list.
 */
class ManagerExpandableListAdapter extends BaseExpandableListAdapter {

	Activity mActivity;
	/**
	 * Held by reference, so this adapter reads the caller's current list on every call rather than
	 * a snapshot.
	 */
	ArrayList<ManagerData> managers;
	/**
	 * Receives the integer result codes from the worker threads; nothing else reports back from
	 * the server calls.
	 */
	Handler handle;
	/**
	 * Sent only with the manager delete request.
	 */
	int myInstituteID;
	String myInstituteAccessKey;
	/**
	 * Parallel to divisionNames: the same index gives a division's ID and its display name, which
	 * the add-division menu relies on.
	 */
	int[] divisionIDs;
	String[] divisionNames;
	
	public ManagerExpandableListAdapter(Activity _mActivity, ArrayList<ManagerData> _managers, Handler _handle, int _myInstituteID, String _myInstituteAccessKey, int[] _divisionIDs, String[] _divisionNames) {
		mActivity = _mActivity;
		managers = _managers;
		handle = _handle;
		myInstituteID = _myInstituteID;
		myInstituteAccessKey = _myInstituteAccessKey;
		divisionIDs = _divisionIDs;
		divisionNames = _divisionNames;
	}
	
	/**
	 * Children are addressed by division name; getChildView reads the same field directly.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return (managers.get(groupPosition).mDetail.get(childPosition).divisionName);
	}

	/**
	 * The ID is just the child's position, so it shifts when earlier mappings are removed.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	 @Override
	 public void registerDataSetObserver(DataSetObserver observer) {
	  super.registerDataSetObserver(observer);
	  // registered observer 에 notifyDataChanged 이벤트가 들어올 수 있도록 super() 호출 
	 }

	public int getChildrenCount(int groupPosition) {
		return managers.get(groupPosition).mDetail.size();
	}

	public Object getGroup(int groupPosition) {
		return managers.get(groupPosition).managerName;
	}

	public int getGroupCount() {
		return managers.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Rejects an inserted chunk only when the whole chunk matches Helper.specialCharacters,
	 * because matches() needs a full match; one partial match in a longer paste is let through.
	 */
	public InputFilter filterAlphaNum = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String s = null;

			Pattern ps = Pattern.compile(Helper.specialCharacters);
			if (ps.matcher(source).matches()) {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.nospecialcharacters), Toast.LENGTH_SHORT).show();
				s = "";
			}
			// Returning null keeps the input unchanged and returning "" drops it, as InputFilter
			// requires.
			return s;
		}
	};
	
	/**
	 * Reuses the recycled row when there is one and inflates the layout only when it is null, with
	 * no parent so the list can attach it.
	 */
	public View getConvertView(View v, int resourceId) {
		View resConv = v;
		if (resConv == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resConv = inflater.inflate(resourceId, null);
		}
		return resConv;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View itemView = getConvertView(convertView, R.layout.manager_group_item);
		TextView groupTV = (TextView)itemView.findViewById(R.id.textTier);
		// Shows the name followed by the key in parentheses, for example "Kim(AB12CD34)".
		groupTV.setText(managers.get(groupPosition).managerName + "(" + managers.get(groupPosition).managerKey + ")");
		
		ImageView btnManagerDelete = (ImageView)itemView.findViewById(R.id.btn_manager_delete);
		btnManagerDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The item order fixes the case numbers handled below: 0 delete, 1 new key, 2 add
				// division, 3 rename, 4 send key.
				String[] items = {mActivity.getResources().getString(R.string.deletemanager), mActivity.getResources().getString(R.string.keymodify), mActivity.getResources().getString(R.string.addpriv), mActivity.getResources().getString(R.string.namechange), mActivity.getResources().getString(R.string.keysend)};
				new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getResources().getString(R.string.chooseone)).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch(which)
						{
							case 0:
								new AlertDialog.Builder(mActivity)
								.setTitle(mActivity.getResources().getString(R.string.askdeletemanager))
								.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										handle.sendEmptyMessage(5);
										
										new Thread(new Runnable()
										{
											public void run()
											{
												// A manager is deleted only when it has no division
												// mappings left; otherwise code 6 is sent and no
												// request is made.
												if(managers.get(groupPosition).mDetail.size() < 1){
													String ret = DBHandler.DeleteManager("http://db.example", managers.get(groupPosition).managerID, myInstituteID, myInstituteAccessKey);
													if(ret.startsWith("ok")) handle.sendEmptyMessage(0); else handle.sendEmptyMessage(3);
												}
											else handle.sendEmptyMessage(6);
											}
										}).start();
									}
								}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
								break;
							case 1:
								new AlertDialog.Builder(mActivity)
								.setTitle(mActivity.getResources().getString(R.string.askmodifymanagerkey))
								.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										handle.sendEmptyMessage(5);
										
										new Thread(new Runnable()
										{
											public void run()
											{
												// Builds an eight-character key and swaps every '0'
												// for 'Z' and every '5' for 'W', so the new key
												// never contains those digits.
												String key = Helper.RandomStringZGenerator(8).replace('0', 'Z').replace('5', 'W');
												String str = "";
												try {
													// The current name is sent again URL-encoded so that
													// only the key changes; UTF-8 is always supported,
													// so the empty fallback is not reached in practice.
													str = URLEncoder.encode(managers.get(groupPosition).managerName, "UTF-8");
												} catch (UnsupportedEncodingException e) {}
												String ret = DBHandler.UpdateManager("http://db.example", managers.get(groupPosition).managerID, str, key);
												if(ret.startsWith("ok"))
												{
													handle.sendEmptyMessage(0);
												}
												else handle.sendEmptyMessage(2);
											}
										}).start();
									}
								}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
								break;
							case 2:
								// Collects the divisions this manager is not yet mapped to, so the
								// menu never offers a duplicate mapping.
								final ArrayList<Integer> didlist = new ArrayList<Integer>();
								ArrayList<String> dnlist = new ArrayList<String>();
								for(int i = 0; i < divisionIDs.length; i ++)
								{
									int j = 0;
									for(j = 0; j < managers.get(groupPosition).mDetail.size(); j ++)
										if(managers.get(groupPosition).mDetail.get(j).divisionID == divisionIDs[i]) break;
									// The inner loop runs to the end only when no mapping matched.
									// With divisionIDs {1,2,3} and an existing mapping to 2, the
									// menu lists only divisions 1 and 3.
									if(j == managers.get(groupPosition).mDetail.size()){ didlist.add(new Integer(divisionIDs[i])); dnlist.add(new String(divisionNames[i]));}
								}
								String all = "";
								
								String[] items = new String[dnlist.size()];
								for(int p = 0; p < dnlist.size(); p ++){ all += "_" + dnlist.get(p); items[p] = dnlist.get(p); }
								
								new AlertDialog.Builder(mActivity)
								.setTitle(mActivity.getResources().getString(R.string.choosegrouptoadd)).setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The menu positions match didlist order because items and
										// didlist were filled in the same loop.
										final int divisionID = didlist.get(which);
										final String divisionName = items[which];
										dialog.dismiss();
										
										handle.sendEmptyMessage(5);
										new Thread(new Runnable()
										{
											public void run()
											{
												String str = "";
												try {
													str = URLEncoder.encode(divisionName, "UTF-8");
												} catch (UnsupportedEncodingException e) {}
												// The name is sent URL-encoded along with the
												// division ID; failure reports code 4.
												String ret = DBHandler.InsertMapping("http://db.example", managers.get(groupPosition).managerID, divisionID, str);
												if(ret.startsWith("ok")) handle.sendEmptyMessage(0); else handle.sendEmptyMessage(4);
												}
										}).start();
									}
								}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), null).show();
								break;
							case 3:
								final LinearLayout linear = (LinearLayout) View.inflate(mActivity, R.layout.groupadd_dialog, null);
								EditText et = (EditText)linear.findViewById(R.id.et_content);
								InputFilter[] filters = {filterAlphaNum};
								// The dialog opens with the current name, and the filter applies
								// only to what is typed after that.
								et.setText(managers.get(groupPosition).managerName);
								et.setFilters(filters);
								new AlertDialog.Builder(mActivity).setTitle(mActivity.getResources().getString(R.string.managernamechange)).setView(linear)
								.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										handle.sendEmptyMessage(5);
										new Thread(new Runnable()
										{
											public void run()
											{
												// The text is read when the request runs, from the
												// same inflated layout shown in the dialog.
												String str = ((EditText)linear.findViewById(R.id.et_content)).getText().toString();
												try {
													str = URLEncoder.encode(str, "UTF-8");
												} catch (UnsupportedEncodingException e) {}
												// Keeps the existing key so that a rename does not
												// change it.
												String ret = DBHandler.UpdateManager("http://db.example", managers.get(groupPosition).managerID, str, managers.get(groupPosition).managerKey);
												if(ret.startsWith("ok"))
												{
													handle.sendEmptyMessage(0);
												}
												else handle.sendEmptyMessage(2);
												}
										}).start();
									}
								}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									}).show();
								break;
							case 4:
								// Builds a plain-text message with the access key, registration
								// text and this app's store link; no server call or handler
								// message is involved.
								String message = mActivity.getResources().getString(R.string.accesskey) + managers.get(groupPosition).managerKey + mActivity.getResources().getString(R.string.managerregistrationinfo) + "https://play.google.com/store/apps/details?id=" + mActivity.getPackageName();
								Intent shareIntent = new Intent();
							      shareIntent.setAction(Intent.ACTION_SEND);
							      shareIntent.setType("text/plain");
							      shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							       
							      // A chooser lets the user pick which app sends the text.
							      mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getResources().getString(R.string.choosetosend)));
							}
					}
				}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), null).show();
			}
		});
		return itemView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows reuse the view the same way as groups, with a separate layout.
		View itemView = getConvertView(convertView, R.layout.manager_group_item_detail);
		TextView childTV = (TextView)itemView.findViewById(R.id.textTier);
		childTV.setText(managers.get(groupPosition).mDetail.get(childPosition).divisionName);
		
		Button btnGroupNameDelete = (Button)itemView.findViewById(R.id.btn_manager_delete2);
		btnGroupNameDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getResources().getString(R.string.askdeletepriv))
				.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handle.sendEmptyMessage(5);
						new Thread(new Runnable()
						{
							public void run()
							{
								// Removes one mapping by its mappingID. An "ok" reply sends 0 and
								// any other reply sends 3, the same code used for a failed manager
								// delete.
								String ret = DBHandler.DeleteMapping("http://db.example", managers.get(groupPosition).mDetail.get(childPosition).mappingID);
								if(ret.startsWith("ok")) handle.sendEmptyMessage(0); else handle.sendEmptyMessage(3);
							}
						}).start();
					}
				}).setNegativeButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
            }
        });
		
		return itemView;
	}

	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
