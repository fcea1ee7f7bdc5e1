package com.bravazo.gfolio.operations;

import com.bravazo.gfolio.data.SnapStatistics;
import com.bravazo.gfolio.exceptions.UserException;

import org.json.JSONObject;

/**
 * Statistics in the Snap family, read as SmugStatOperations reads them.
 */
public class SnapStatOperations extends SnapBasicOperations {

	public static SnapStatistics fromJSON(JSONObject jo) throws UserException {
		return new SnapStatistics(SmugStatOperations.fromJSON(jo));
	}
}
