/*
 * Holds one message's id, date text, title, body and status.
 */
package vlz.volzskydozor;

class UsrMessage1
{
    final String DateAdd;
    final String Title;
    final String TxtMsg;
    int idStatus;
    private final int idMsg;

    UsrMessage1(int _idMsg, String _TimeAdd, String _Title, String _TxtMsg, int _idStatus)
    {
        idMsg=_idMsg;
        DateAdd=_TimeAdd;
        Title=_Title;
        TxtMsg=_TxtMsg;
        idStatus=_idStatus;
        // Statuses outside 1–5 become 1, e.g. 0 or 7.
        if(idStatus<=0 || idStatus>5) idStatus=1;
    }

}
