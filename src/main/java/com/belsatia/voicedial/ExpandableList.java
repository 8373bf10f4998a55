/*
 * Adapts a list of Main.Group entries, each a name with child strings, to Main's expandable n-best
 * list, and keeps at most one group open by collapsing the previous one when another expands. When
 * an expanded group's first child is the Loading... placeholder, it reads that contact's phone
 * data from the RecogService, replaces the group through main.createGroup and refreshes the
 * adapter. Each group's currChild marks its selected child: a tap selects a child, and a long
 * press also asks Main to call. The groups list is the caller's own, so reset clears it for both.
 */
package com.belsatia.voicedial;

import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpandableList extends BaseExpandableListAdapter 
{
	public Main main;
	private final ArrayList<Main.Group> groups;
	public LayoutInflater inflater;
	/**
	 * Index of the expanded group, or -1 when none is open.
	 */
	int currGroup = -1;

	// ************************************************************
	// ************** CONSTRUCTOR *********************************
	// ************************************************************
	public ExpandableList(Main act, ArrayList<Main.Group> groups) 
	{
		this.main = act;
		this.groups = groups;
		inflater = act.getLayoutInflater();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	{
		// Reuses a recycled row when the list supplies one.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.listrow_group, parent, false);

		CheckedTextView row = (CheckedTextView) convertView;
		final Main.Group group = (Main.Group) getGroup(groupPosition);
		row.setChecked(isExpanded);

        if (isExpanded)
		{
        	String child = null;
        	
        	if (getChildrenCount(groupPosition)>0)
        		child = (String) getChild(groupPosition,0);
        	
        	// load the contact's phone data on demand
        	if (child!=null && child.equals("Loading..."))
        	{
         		// Group position n is read from contacts entry n + DIGIT_ENTRIES.
         		int contactIdx = groupPosition + RecogService.DIGIT_ENTRIES;
        		RecogService.ContactClass c = main.mRecogService.contacts.get(contactIdx);       		
        		Main.mylog.d("VoiceDial","*** JIT LOADING: "+c.name);
     			main.mRecogService.readPhoneData(c);
     			// Replaces the group object, so the group read above still holds the placeholder
     			// for this draw; notifyDataSetChanged redraws the row with the loaded data.
     			groups.set(groupPosition, main.createGroup(c));
        		main.nbestListAdapter.notifyDataSetChanged(); //show group and children
        	}
        	
        	//Embolden the expanded item
			final String s = "<b>"+group.string+"</b>";
            row.setText(Html.fromHtml(s));
            row.setTextColor(0xff00ff00); //green on black
            row.setSelected(true);
		}
        else
        {
			row.setText(group.string);
			row.setTextColor(0xffffffff); //white on black
		}
        
        // strike through and dim skipped contacts
        if (main.mRecogService!=null && main.mRecogService.skippedContacts!=null 
        		&& main.mRecogService.skippedContacts.contains(group.string))
        {
          	// Skipped contacts are matched by the group's display string.
          	row.setPaintFlags(row.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          	row.setAlpha(0.3f);
        }
        else
        {
          	// Clears only strike-through, so a recycled row loses the strike of its earlier use.
          	row.setPaintFlags(row.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
          	row.setAlpha(1);
       }
		
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	{
		final String child = (String) getChild(groupPosition, childPosition);
		if (convertView == null)
			convertView = inflater.inflate(R.layout.listrow_details, null);

		// Positions are stored as tags so that the listeners read the row's current position even
		// after the view is recycled for a different child.
		convertView.setTag(R.id.groupIdx, groupPosition);
		convertView.setTag(R.id.childIdx, childPosition);

		final TextView tv = (TextView) convertView.findViewById(R.id.textView1);

		// ********************************************************
		// **************** BOLD my category choice ***************
		// ********************************************************
		if (groups.get(groupPosition).currChild == childPosition)
		{
			final String s = "<b>"+child+"</b>";
			tv.setText(Html.fromHtml(s));
			tv.setTextColor(0xff00ff00); //green on black
		}
		else
		{
			tv.setText(child);
			tv.setTextColor(0xffffffff); //white on black
		}

		// *******************************************************
		// **************** CLICK LISTENER ***********************
		// *******************************************************
		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				final int grouppos = (Integer) v.getTag(R.id.groupIdx);
				final int childpos = (Integer) v.getTag(R.id.childIdx);
				// Records the tapped child as the selection; the refresh redraws it in bold.
				groups.get(grouppos).currChild = childpos;
				notifyDataSetChanged(); //bold the category
			}
		});

		// *******************************************************
		// **************** LONG PRESS ***************************
		// *******************************************************
		convertView.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				final int grouppos = (Integer) v.getTag(R.id.groupIdx);
				final int childpos = (Integer) v.getTag(R.id.childIdx);
				Main.mylog.d("VoiceDial","grouppos="+grouppos+", childpos="+childpos);
				groups.get(grouppos).currChild = childpos;
				notifyDataSetChanged(); //bold the category
				// Long press also selects the child before asking main to call.
				main.sendMessage(Main.MainHandler.MSG_CALL_NOW,null);
				return true;
			}
		});

		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) 
	{
		// Out-of-range or negative positions return null instead of throwing.
		if (groupPosition>=0 && childPosition>=0 && getGroupCount()>groupPosition 
				&& getChildrenCount(groupPosition)>childPosition)
			return groups.get(groupPosition).children.get(childPosition);
		else
			return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		// Every id is 0, which is consistent with hasStableIds returning false.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		if (getGroupCount()<= groupPosition)
			return 0;
		
		if (groups.get(groupPosition).children==null)
			return 0;
		else
			return groups.get(groupPosition).children.size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() 
	{
		return groups.size();
	}

	// called when a group is collapsed
	@Override
	public void onGroupCollapsed(int groupPosition) 
	{
		currGroup = -1;
		super.onGroupCollapsed(groupPosition);
	}

	// called when a group is expanded
	@Override
	public void onGroupExpanded(int groupPosition)
	{
		// Collapses the previously open group, so only one stays expanded at a time.
		if (currGroup >= 0 && groupPosition != currGroup)
			main.nbestList.collapseGroup(currGroup);

		currGroup = groupPosition;
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return 0;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	{
		return false;
	}

	public void expandGroup(int pos)
	{
		// Positions past the end are ignored; the true argument animates the expansion.
		if (pos < getGroupCount())
			main.nbestList.expandGroup(pos,true);
	}

	// collapse groups
	public void reset()
	{
		final int count = getGroupCount();
		for (int g = 0; g< count; g++)
			main.nbestList.collapseGroup(g);
		// Collapses every group while the count is still valid, then empties the shared data.
		groups.clear();
		currGroup = -1; 
	}

	public void selectPhone(int grouppos,int childpos)
	{
		Main.mylog.d("VoiceDial","SELECT: grouppos="+grouppos+", childpos="+childpos);
		// Sets the selection only when the group has children; childpos is stored as given,
		// without checking it against the child count.
		if (childpos >=0 && getGroupCount() > 0 && getChildrenCount(grouppos)>0)
		{
			groups.get(grouppos).currChild = childpos;
		}
	}

	public int getCurrentGroupIdx() 
	{
		return currGroup;
	}

	public int getCurrentChildIdx(int currGroup) 
	{
		// Returns -1 when no group is expanded.
		if (currGroup < 0)
			return -1;
		return groups.get(currGroup).currChild;
	} 
}
