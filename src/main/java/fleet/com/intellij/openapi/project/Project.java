package fleet.com.intellij.openapi.project;

/**
 * The project a lexer is created for; parser tests pass null.
 */
public interface Project {
}
