/*
 * Converts a JSON array of comment objects into SmugComment values, each built from the comment's
 * created_time and message and the id and name of its from object.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.util.Log;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SmugComment;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugCommentOperations extends SmugBasicOperations
	{
	//----------------------------------------------------------------------------------------------
	public static void addComment(Context context, Account user, String imageid, String comment) throws UserException
		{
		}
	//----------------------------------------------------------------------------------------------
	public static JSONArray getComments(Context context, Account user, boolean video, String imageid) throws UserException
		{
		return new JSONArray();
		}
	//----------------------------------------------------------------------------------------------
	public static List<SmugComment> fromJSON(JSONArray comments) throws UserException
		{
		try
			{
			// An empty array gives an empty list.
			int ccount = comments.length();
			List<SmugComment> mycomments = new ArrayList<SmugComment>(ccount);
			// Example: if the clock reads 5000 when parsing starts, three comments get the ids
			// 5000, 5001 and 5002.
			long baseid = System.currentTimeMillis();
			for (int i = 0; i < ccount; ++i)
				{
				JSONObject comment = comments.getJSONObject(i);
				String id, date, text, userid, user;
				// Ids come from the clock at the start of parsing plus the comment's position in
				// the list.
				id = String.valueOf(baseid + i);
				// All four fields are required; a missing key in any comment aborts the whole
				// conversion with error_json, so no partial list is returned.
				date = comment.getString("created_time");
				JSONObject from = comment.getJSONObject("from");
				text = comment.getString("message");
				userid = from.getString("id");
				user = from.getString("name");
				
			    mycomments.add(new SmugComment(id, date, text, userid, user));
				}
			return mycomments;
			}
		catch (JSONException e)
			{
			Log.e("gfolio", "JSONException", e);
			throw new UserException(R.string.error_json, e);
			}
		}
	//----------------------------------------------------------------------------------------------
	}
