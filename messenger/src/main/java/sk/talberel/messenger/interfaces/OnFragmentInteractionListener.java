package sk.talberel.messenger.interfaces;

/**
 * Implemented by the activities that host a chain of fragments; a fragment moves the flow on by
 * naming the next fragment.
 */
public interface OnFragmentInteractionListener {
    void changeFragment(String fragmentName);
}
