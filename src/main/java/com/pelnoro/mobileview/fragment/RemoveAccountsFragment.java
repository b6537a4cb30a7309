/*
 * Lists the current user's companies with a checkbox per row and gathers the checked ones in
 * selectedCompanies, which callers read through getSelectedCompanies. onCreateView inflates the
 * layout and calls reloadData. reloadData replaces the selection set, reads the companies from the
 * database, shows the empty label when there are none and installs a new adapter. Each row's
 * checkbox listener adds its company to that shared set or removes it.
 */
package com.pelnoro.mobileview.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoro.mobileview.R;
import com.pelnoro.mobileview.objects.ApplicationEx;
import com.pelnoro.mobileview.sql.MVDatabase;
import com.pelnoro.mobileview.structure.MVCompany;
import com.pelnoro.mobileview.utils.MiscUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoveAccountsFragment extends Fragment {

    private ListView lvwAccounts;
    private TextView lblEmpty;
    /**
     * reloadData assigns a new set rather than clearing this one, so a caller still holding the
     * earlier set keeps the old selection.
     */
    private Set<MVCompany> selectedCompanies = new HashSet<>();
    private List<MVCompany> companies;

    public Set<MVCompany> getSelectedCompanies() {
        return selectedCompanies;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remove_accounts_fragment, container, false);

        lvwAccounts = (ListView) view.findViewById(R.id.lvwAccounts);
        lblEmpty = (TextView) view.findViewById(R.id.lblEmpty);

        lvwAccounts.setVerticalScrollBarEnabled(false);

        reloadData();

        return view;
    }

    /**
     * This uses lvwAccounts and lblEmpty, so it only works after onCreateView has bound them. The
     * selection restarts empty because every row is rebuilt by the new adapter.
     */
    public void reloadData() {
        selectedCompanies = new HashSet<>();

        companies = MVDatabase.getInstance().getCompaniesForUserID(ApplicationEx.getInstance().getCurrentUserID());

        lblEmpty.setVisibility(companies.size() == 0 ? View.VISIBLE : View.GONE);

        lvwAccounts.setAdapter(new AccountsAdapter(lvwAccounts.getContext(), companies));

        MiscUtils.updateListViewHeight(lvwAccounts);
    }

    private class AccountsAdapter extends ArrayAdapter<MVCompany> {
        public AccountsAdapter(Context context, List<MVCompany> users) {
            super(context, android.R.layout.simple_list_item_1, users);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MVCompany company = getItem(position);

            RemoveAccountView view = new RemoveAccountView(getContext(), company);

            return view;
        }
    }

    private class RemoveAccountView extends LinearLayout {
        protected MVCompany mCompany;
        public RemoveAccountView(Context context, final MVCompany company) {
            super(context);

            mCompany = company;

            LinearLayout layout = (LinearLayout) inflate(context, R.layout.remove_account_row, this);

            TextView lblTitle = (TextView) layout.findViewById(R.id.remove_account_row_title);
            lblTitle.setText(mCompany.name);

            CheckBox cbx = (CheckBox) layout.findViewById(R.id.remove_account_row_checkbox);
            // Writes go straight into the fragment's current selectedCompanies. Checking a box
            // adds the row's company and unchecking removes it.
            cbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        selectedCompanies.add(company);
                    }
                    else {
                        selectedCompanies.remove(company);
                    }
                }
            });
        }
        public MVCompany getCompany() {
            return mCompany;
        }
    }
}
