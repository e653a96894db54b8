/*
 * Plain MergeAdapter with nothing added, kept as its own type.
 */
package gr.mivilin.field_serviceAdapters;

import com.commonsware.cwac.merge.MergeAdapter;

public class DamageRecordsMergeAdapter extends MergeAdapter{
}
