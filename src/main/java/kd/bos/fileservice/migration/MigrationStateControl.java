/*
 * Chooses between two implementations of the same operation according to a migration state:
 * IN_PROGRESS selects the migrating variant and COMPLETED the current one. The overloads cover
 * Function, TriFunction, Consumer and Supplier with identical logic, and the chosen object is
 * returned uncalled for the caller to apply. Any other state is logged and raised as a
 * fileMigrationException, so callers should reach here only after MigrationConfig.isMigration has
 * returned true.
 */
package kd.bos.fileservice.migration;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MigrationStateControl {
    private static final Log logger = LogFactory.getLog(MigrationStateControl.class);

    /**
     * A null state makes the switch throw NullPointerException before any case runs, and the
     * MigrationConfig getters return null when the property is unset.
     */
    public static <T, R> Function<T, R> fromState(MigrationState migrationState, Function<T, R> migrating, Function<T, R> current) {
        switch (migrationState) {
            case IN_PROGRESS:
                return migrating;
            case COMPLETED:
                return current;
            // Reached for OTHERS, the value MigrationState.valueOfName returns for unrecognised
            // property text; the state is logged before the exception is thrown.
            default:
                logger.error("Unknown the migration state:" + migrationState.getName());
                throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
        }
    }

    /**
     * Same selection as the Function overload, for operations that take three arguments.
     */
    public static <T, U, V, R> TriFunction<T, U, V, R> fromState(MigrationState migrationState, TriFunction<T, U, V, R> migrating, TriFunction<T, U, V, R> current) {
        switch (migrationState) {
            case IN_PROGRESS:
                return migrating;
            case COMPLETED:
                return current;
            default:
                logger.error("Unknown the migration state:" + migrationState.getName());
                throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
        }
    }

    /**
     * Same selection, for operations that return no result.
     */
    public static <T> Consumer<T> fromState(MigrationState migrationState, Consumer<T> migrating, Consumer<T> current) {
        switch (migrationState) {
            case IN_PROGRESS:
                return migrating;
            case COMPLETED:
                return current;
            default:
                logger.error("Unknown the migration state:" + migrationState.getName());
                throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
        }
    }

    /**
     * Same selection, for operations that take no arguments.
     */
    public static <R> Supplier<R> fromState(MigrationState migrationState, Supplier<R> migrating, Supplier<R> current) {
        switch (migrationState) {
            case IN_PROGRESS:
                return migrating;
            case COMPLETED:
                return current;
            default:
                logger.error("Unknown the migration state:" + migrationState.getName());
                throw new KDException(BosErrorCode.fileMigrationException, "Unknown the migration state:" + migrationState.getName());
        }
    }

    /**
     * Three-argument function interface, needed because java.util.function stops at two arguments.
     */
    @FunctionalInterface
    public interface TriFunction<T,U,V,R>{

        /**
         * Applies this function to the given arguments.
         *
         * @param t the first function argument
         * @param u the second function argument
         * @param v the third function argument
         * @return the function result
         */
        R apply(T t, U u, V v);
    }

    /**
     * Three-argument consumer, the void-returning companion of TriFunction.
     */
    @FunctionalInterface
    public interface TriConsumer<T, U, V> {

        /**
         * Performs this operation on the given arguments.
         *
         * @param t the first input argument
         * @param u the second input argument
         * @param v the third input argument
         */
        void accept(T t, U u, V v);
    }
}
