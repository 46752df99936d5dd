/*
 * A group-level join row that adds a group id and a list of group members to the shared join
 * detail. Its clone first lets the parent copy the grades, then copies each member.
 */
package com.calnotor.roc.omf.model.onsalecalc;

import java.util.ArrayList;
import java.util.List;

public class BeanOnSaleJoinGroup extends AbstractOnSaleJoinDetail implements Cloneable {

	public long group_id;
	public List<BeanOnSaleJoinGroupDetail> groupDetail;

	@SuppressWarnings("unchecked")
	@Override
	public Object clone() throws CloneNotSupportedException {
		BeanOnSaleJoinGroup object = (BeanOnSaleJoinGroup) super.clone();
		object.groupDetail = new ArrayList<BeanOnSaleJoinGroupDetail>();
		// A null groupDetail gives the copy an empty list rather than null.
		if (groupDetail != null)
			for (int i = 0; i < groupDetail.size(); i++)
				object.groupDetail.add((BeanOnSaleJoinGroupDetail) groupDetail.get(i).clone());
				
		return object;
	}
}
