package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.DialogFragment, which no registry reached here serves. The
 * platform's own android.app.DialogFragment does the work; hosts show it with getFragmentManager().
 */
public class DialogFragment extends android.app.DialogFragment {
}
