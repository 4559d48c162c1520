package ObroVia;

import java.util.ArrayList;

/**
 * What a JsonPageReader calls back: once per row read, with the row's values in the request's
 * current row.
 */
public interface ResultColumnsAware {
    void captureStatus(RequestData data) throws RequestException;

    void setResultColumns(ArrayList<RequestOptions> columns);
}
