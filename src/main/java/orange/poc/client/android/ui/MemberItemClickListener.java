package orange.poc.client.android.ui;

import android.view.View;
import android.widget.AdapterView;

final class MemberItemClickListener implements AdapterView.OnItemClickListener {
	private Talk talk;

	MemberItemClickListener(Talk talk) {
		this.talk = talk;
	}

	public void onItemClick(AdapterView adapter, final View v, final int position, final long id) {
		this.talk.memberAdapter.toggleSelection(v, position);
	}
}
