/*
 * Implements ParameterMetaData by passing every call on to a wrapped instance. Each JDBC call runs
 * inside a ConnectionScope that try-with-resources opens before the call and closes after it, even
 * when the delegate throws SQLException. getImpl and isProxyFor reach the delegate directly and
 * open no scope.
 */
package ObroVia;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

public class ParameterMetaDataWrapper implements Unwrappable, ParameterMetaData {

    /**
     * Set once in the constructor; every method reads it, and none replaces it.
     */
    private final ParameterMetaData delegate;

    public ParameterMetaDataWrapper(ParameterMetaData delegate) {
        this.delegate = delegate;
    }

    @Override
    public <T> T getImpl() {
        // The cast is unchecked, so a wrong type argument is not caught here. It fails later, with
        // a ClassCastException where the caller uses the result.
        return (T) delegate;
    }

    @Override
    public boolean isProxyFor(Class<?> iface) {
        // The check runs against the wrapped object, not the wrapper, so asking for
        // ParameterMetaDataWrapper itself gives false unless the delegate is also one.
        return iface.isInstance(delegate);
    }

    @Override
    public int getParameterCount() throws SQLException {
        // The scope stays open only for the delegate call. Closing it adds nothing to the returned
        // value or to the exception passed on.
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getParameterCount();
        }
    }

    @Override
    public int isNullable(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.isNullable(param);
        }
    }

    @Override
    public boolean isSigned(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.isSigned(param);
        }
    }

    @Override
    public int getPrecision(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getPrecision(param);
        }
    }

    @Override
    public int getScale(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getScale(param);
        }
    }

    @Override
    public int getParameterType(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getParameterType(param);
        }
    }

    @Override
    public String getParameterTypeName(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getParameterTypeName(param);
        }
    }

    @Override
    public String getParameterClassName(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getParameterClassName(param);
        }
    }

    @Override
    public int getParameterMode(int param) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.getParameterMode(param);
        }
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            // The request goes to the delegate, so this wrapper is never returned, even when iface
            // is a type it implements.
            return delegate.unwrap(iface);
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try (ConnectionScope ignored = ConnectionScope.open()) {
            return delegate.isWrapperFor(iface);
        }
    }
}
