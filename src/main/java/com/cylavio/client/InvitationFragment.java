/*
 * Shows the boards the current user is invited to, with accept and reject buttons on each row.
 * Each answer hides both buttons of its row and posts the choice to the server, whose reply is
 * only logged. The listeners are attached before refresh loads the list, so every row gets them.
 */
package com.cylavio.client;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdelin.client.R;

import java.io.IOException;
import java.io.InputStream;

public class InvitationFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.invitation_list, container, false);
				
		// get list of boards
		BoardList bl = ( BoardList )rootView.findViewById(R.id.boardList_invitation);
		// With no logged-in user the session id is sent as an empty string.
		String strUrl = String.format("controller=board&action=get_invited&_sessionid=%s", 
				User.current != null ? User.current.getSessionId() : "");
		bl.adapter.setAcceptListener(new BoardList.BoardAdapter.OnAcceptInvitationListener() {
			@Override
			public void OnAcceptButtonClicked(View btn, long board_id) {
				// Both buttons in the row are hidden so an invitation cannot be answered twice;
				// the sibling is found through the shared parent.
				btn.setVisibility(View.GONE);
				View rejectBtn = ((View)btn.getParent()).findViewById(R.id.imageButton_reject);
				rejectBtn.setVisibility(View.GONE);
				Log.d("GaldeLinActivaty",  "accept board_id " + board_id);	
				
				// submit answer to server
				HTTP.request(String.format("controller=board&action=accept_invitation&board_id=%d&_sessionid=%s", 
						board_id, User.current.getSessionId()), new HTTP.OnConnectedListener() {
							@Override
							public void processStream(InputStream strm) {
								try {
									// The reply is read in full and logged; nothing in the UI
									// reacts to success or failure.
									String result = HTTP.getInputContent(strm);
									Log.d("GaldeLinActivaty", result);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
				});
			}
		});
		bl.adapter.setRejectListener(new BoardList.BoardAdapter.OnRejectInvitationListener() {
			@Override
			public void OnRejectButtonClicked(View btn, long board_id) {
				// Mirrors the accept handler: hide both buttons of the row, then send the reject
				// action.
				btn.setVisibility(View.GONE);
				View acceptBtn = ((View)btn.getParent()).findViewById(R.id.imageButton_accept);
				acceptBtn.setVisibility(View.GONE);
				Log.d("GaldeLinActivaty",  "reject board_id " + board_id);	
				
				// submit answer to server
				HTTP.request(String.format("controller=board&action=reject_invitation&board_id=%d&_sessionid=%s", 
						board_id, User.current.getSessionId()), new HTTP.OnConnectedListener() {
							@Override
							public void processStream(InputStream strm) {
								try {
									String result = HTTP.getInputContent(strm);
									Log.d("GaldeLinActivaty", result);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
				});
			}
		});
		
		// Loads the invitation list only after both listeners are installed.
		bl.refresh(strUrl);
		return rootView;
	}
	

}
