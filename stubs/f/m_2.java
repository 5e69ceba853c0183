package f;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the shrunk support Fragment that four editor pages extend: the real Fragment under its
 * shrunk names. Hooks: Z onCreate, d0 onCreateView, T onActivityCreated, t0 onResume, g0
 * onDestroyView, U onActivityResult; calls: g getActivity, G getView, m getArguments, z getResources,
 * F getString, a1 setArguments, k1 startActivityForResult.
 */
public class m_2 extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Z(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return d0(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        T(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        t0();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        g0();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        U(requestCode, resultCode, data);
    }

    public void Z(Bundle savedInstanceState) {
    }

    public View d0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void T(Bundle savedInstanceState) {
    }

    public void t0() {
    }

    public void g0() {
    }

    public void U(int requestCode, int resultCode, Intent data) {
    }

    public FragmentActivity g() {
        return getActivity();
    }

    public View G() {
        return getView();
    }

    public Bundle m() {
        return getArguments();
    }

    public Resources z() {
        return getResources();
    }

    public String F(int resId) {
        return getString(resId);
    }

    public void a1(Bundle args) {
        setArguments(args);
    }

    public void k1(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
