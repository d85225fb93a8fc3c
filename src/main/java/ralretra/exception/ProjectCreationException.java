package ralretra.exception;

public class ProjectCreationException
	extends	Exception
{
	/**
	 * Name of the project that could not be created.
	 */
	public final String projectName;

	/**
	 * Creates new ProjectCreationException for a specified project name.
	 * 
	 * @param projectName Name of the project.
	 */
	public ProjectCreationException(String projectName)
	{
		this.projectName = projectName;
	}
}
