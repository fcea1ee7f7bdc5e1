/*
 * Routes comment calls of this family through SmugCommentOperations: adding and fetching are
 * passed on unchanged, while parsing lets SmugCommentOperations read the JSON array and then
 * copies each parsed comment into a SnapComment.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;

import com.bravazo.gfolio.data.SmugComment;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Comments in the Snap family. The work is SmugCommentOperations': the service keeps no comments,
 * so adding does nothing and the list is always empty; parsed comments come back as SnapComments.
 */
public class SnapCommentOperations extends SnapBasicOperations
	{
	//----------------------------------------------------------------------------------------------
	public static void addComment(Context context, Account user, String imageid, String comment) throws UserException
		{
		// Any UserException thrown by the delegate reaches the caller unchanged.
		SmugCommentOperations.addComment(context, user, imageid, comment);
		}
	//----------------------------------------------------------------------------------------------
	public static JSONArray getComments(Context context, Account user, boolean video, String imageid) throws UserException
		{
		return SmugCommentOperations.getComments(context, user, video, imageid);
		}
	//----------------------------------------------------------------------------------------------
	public static List<SnapComment> fromJSON(JSONArray comments) throws UserException
		{
		List<SmugComment> parsed = SmugCommentOperations.fromJSON(comments);
		// The list is sized to the parsed count; the loop keeps the parsed order and passes userId
		// before user, as the SnapComment constructor expects.
		List<SnapComment> mycomments = new ArrayList<SnapComment>(parsed.size());
		for (SmugComment c : parsed)
			mycomments.add(new SnapComment(c.m_id, c.m_date, c.m_text, c.m_userId, c.m_user));
		return mycomments;
		}
	//----------------------------------------------------------------------------------------------
	}
