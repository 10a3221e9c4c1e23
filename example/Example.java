import com.atlassian.git.tripper.Git;

/**
 * Prints the branch, the HEAD commit and the status of the repository at the given path.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        try (Git git = Git.open(args[0])) {
            System.out.println("branch: " + git.localBranch());
            System.out.println("HEAD:   " + git.revParse("HEAD"));
            System.out.println("status: " + git.status());
        }
    }
}
