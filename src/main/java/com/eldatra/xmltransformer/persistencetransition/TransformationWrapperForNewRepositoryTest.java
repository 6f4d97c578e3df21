/*
 * JUnit test that loads a transformation from the old agent repository through Persistence and
 * checks its name and id. setUp mounts "$Data" on a local folder before each test, and tearDown
 * removes it by the same name afterwards. The test therefore depends on the sample agent
 * repository being present under that folder.
 */
package com.eldatra.xmltransformer.persistencetransition;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.repository.data.Repository;
import com.eldatra.xmltransformer.data.Transformation;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class TransformationWrapperForNewRepositoryTest extends TestCase 
{
    public TransformationWrapperForNewRepositoryTest(String name)
    {
        super(name);
    }

    public static Test suite()
    {
        return new TestSuite(TransformationWrapperForNewRepositoryTest.class);
    }

    protected void setUp()
    {
        // The mount point maps the "$Data" name used in the keys below to a fixed folder on the
        // local disk.
        MountPoint mountPoint = MountPoint.getInstance("$Data", "c:/data");
        FileSystemPersistenceManager.getCurrent().addMountPoint(mountPoint);
    }

    protected void tearDown()
    {
        String mountPointName = "$Data";
        FileSystemPersistenceManager.getCurrent().removeMountPoint(mountPointName);
    }

    public void testGetTransformationFromOldRepository1() throws Exception
    {
        String mountPointName = "$Data";
        String repositoryId =  "agents/sampleagent";
        String transformationId =  "feeds/NewspaperWikiTransformations/wrapper2_transform";

        // The owner key ties the mount point to the repository path "agents/sampleagent", which
        // the wrapper resolves to the old repository's file path.
        Key ownerKey = Key.newInstance(Repository.class, mountPointName, null, repositoryId);
        // The transformation path is relative to the owner key, with no mount point of its own.
        Key absoluteKey = Key.newInstance(TransformationWrapperForNewRepository.class, null, ownerKey, transformationId);
        TransformationWrapperForNewRepository transformationWrapperForNewRepository = (TransformationWrapperForNewRepository) Persistence.load(absoluteKey);

        Transformation transformation = transformationWrapperForNewRepository.getTransformation();
        assertNotNull(transformation);
        assertEquals("wrapper2_transform", transformation.getName());
        // The expected id is the mixed-case path lower-cased, e.g.
        // "feeds/newspaperwikitransformations/wrapper2_transform", which matches the lower-casing
        // the wrapper applies to the relative key.
        assertEquals(transformationId.toLowerCase(), transformation.getId().toString());
    }
}
