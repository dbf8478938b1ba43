/*
 * Creates five rows in a pairs table, then fetches them by id and by name, updates one, deletes
 * one and counts what is left. Ids start at 1 in creation order, so the fifth row has id 5. A
 * missing row comes back as a Row whose fields are null, not as null itself.
 */
package com.obrinex.sdk.persistence;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	@Test
	public void rowsAreCreatedFetchedUpdatedDeletedAndListed() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), "sdk.db", "pairs");
		for (int i = 1; i <= 5; i++) {
			db.createRow(0, "name" + i, "value" + i);
		}

		DBHelper.Row fifth = db.fetchRowbyId(5);
		assertEquals("5", fifth.getRowId());
		assertEquals("name5", fifth.getName());
		assertEquals("value5", fifth.getValue());
		assertEquals("3", db.fetchRowbyName("name3").getRowId());

		db.updateRow("name3", "changed");
		assertEquals("changed", db.fetchRowbyName("name3").getValue());

		db.deleteRow("name2");
		assertNull(db.fetchRowbyName("name2").getName());
		assertNull(db.fetchRowbyId(2).getRowId());

		Cursor all = db.GetAllRows();
		// Five rows created minus one deleted leaves 4.
		assertEquals(4, all.getCount());
		all.close();

		db.close();
		assertFalse(db.isOpen());
	}
}
