/*
 * Builds a tabbed editor for one Feed, with seven child views that each show one part of it: data
 * source (the whole feed), input phase, transformation, navigation, data storage, validation and
 * job. buildChildViews creates every child view with no model, then builds the tab pane from them,
 * then binds each child through its setValue method. modelChange rebinds all children when the
 * whole model is replaced, rebinds a subset on "agentWrapperForNewRepository", and refreshes the
 * Load/Save action state after every model event. Binding the job view can create a Job and add it
 * to the repository's schedule, so rebinding can change the data as well as the display. main
 * loads a feed from a mount point given on the command line and shows the editor with Load and
 * Save buttons.
 */
package com.eldatra.feed.gui;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.persistence2.MountPoint;
import com.eldatra.common.persistence2.Persistence;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.feed.data.DataStorage;
import com.eldatra.feed.data.Feed;
import com.eldatra.feed.data.InputPhase;
import com.eldatra.feed.data.Navigation;
import com.eldatra.feed.data.Transformation;
import com.eldatra.feed.data.Validation;
import com.eldatra.repository.data.Repository;
import com.eldatra.schedule.data.Job;
import com.eldatra.schedule.gui.JobView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class FeedView extends View
{
   /**
    * Holds all seven child views as tabs, in the order set in buildMainTabbedPane rather than the
    * order they are built.
    */
   private JTabbedPane m_mainTabbedPane;
   /**
    * Each child view below starts unbound and gets its model only through its matching setValue
    * method.
    */
   private JobView m_jobView;
   private DataSourceView m_dataSourceView;
   private InputPhaseView m_inputPhaseView;
   private TransformationView m_transformationView;
   private DataStorageView m_dataStorageView;
   private NavigationView m_navigationView;
   private ValidationView m_validationView;
   private JLabel m_errorHandlerView = new JLabel("ERROR HANDLER VIEW -- NOT YET IMPLEMENTED");
   private JLabel m_archivalView = new JLabel("ARCHIVAL VIEW -- NOT YET IMPLEMENTED");
   private JLabel m_publishingView = new JLabel("PUBLISHING VIEW -- NOT YET IMPLEMENTED");

   /**
    * Opens the feed named by the arguments in the editor, with the controller's Open and Save
    * actions on a tool bar.
    */
   public static void main(String[] args)
   {
      // The four arguments are, in order, mount point name, mount point path, repository id and
      // feed id; any other count only prints usage, and nothing is opened.
      if (args.length != 4)
      {
         System.out.println("Usage: FeedView <mountPointName> <mountPointPath> <repositoryId> <feedId>");
         System.out.println("Example: FeedView $Data /home/me/data agents feeds/news");
      }
      else
      {
         MountPoint mountPoint = MountPoint.getInstance(args[0], args[1]);
         // The mount point is registered with the current persistence manager before the feed is
         // loaded below, and the repository key is built under the mount point's name.
         FileSystemPersistenceManager.getCurrent().addMountPoint(mountPoint);

         Key repositoryKey = Key.newInstance(Repository.class, mountPoint.getName(), null, args[2]);
         // The feed's key wraps the repository key, so the feed id is looked up within that
         // repository.
         Feed feed = (Feed) Persistence.load(Key.newInstance(Feed.class, null, repositoryKey, args[3]));

         Windows.setFetchLookAndFeel();
         FeedView view = new FeedView(feed);
         JToolBar toolBar = new JToolBar();
         // A tool bar hides the names of actions that have icons; the names tell the two apart.
         toolBar.add(view.getController().getAction(FeedController.ACTION_LOAD_FEED)).setHideActionText(false);
         toolBar.add(view.getController().getAction(FeedController.ACTION_SAVE_FEED)).setHideActionText(false);
         // The border layout places the tool bar above the editor, and the editor takes the
         // remaining space.
         JPanel panel = new JPanel(new BorderLayout());
         panel.add(toolBar, BorderLayout.NORTH);
         panel.add(view, BorderLayout.CENTER);
         Windows.TESTbuildAndShowFrame(panel, "Feed");
      }
   }

   public FeedView(Feed model)
   {
      // The superclass receives the model first, and initialize then builds the controller and the
      // children against it.
      super(model);

      initialize();
   }

   public Feed getFeed()
   {
      return (Feed)getModel();
   }

   public FeedController getFeedController()
   {
      return (FeedController)getController();
   }

  /**********************************************************************************************
   * Build the <code>Controller</code>.  If you do not want to use the default controller
   * then override this method and return your controller.
   *
   * @return built <code>Controller</code>.
   **********************************************************************************************/
   protected Controller buildController()
   {
      // This controller supplies the LoadFeed and SaveFeed actions that main puts on the tool bar
      // and setEnableState toggles.
      return new FeedController(this);
   }

   protected void buildChildViews()
   {
      // Every child is built before the tab pane, because buildMainTabbedPane reads these fields
      // through their getters and would otherwise add null components.
      m_jobView = buildJobView();
      m_dataSourceView = buildDataSourceView();
      m_inputPhaseView = buildInputPhaseView();
      m_transformationView = buildTransformationView();
      m_dataStorageView = buildDataStorageView();
      m_validationView = buildValidationView();
      m_navigationView = buildNavigationView();

      // Every view built above is placed as a tab.
      m_mainTabbedPane = buildMainTabbedPane();

      // Binding runs only after all children and the tab pane exist; binding the job view may add
      // a new Job to the schedule.
      setValueJobView();
      setValueDataSourceView();
      setValueInputPhaseView();
      setValueTransformationView();
      setValueDataStorageView();
      setValueValidationView();
      setValueNavigationView();
   }

   protected void doChildViewLayout()
   {
      setLayout(new BorderLayout());
      add(getMainTabbedPane(), BorderLayout.CENTER);
   }

   public void modelChange(PropertyEvent evt)
   {
      if (evt.getPropertyName().equals("Model"))
      {
         // A replaced model rebinds all seven children, including the job view, which can create a
         // job for the new feed.
         setValueJobView();
         setValueDataSourceView();
         setValueInputPhaseView();
         setValueTransformationView();
         setValueDataStorageView();
         setValueValidationView();
         setValueNavigationView();
      }
      else if (evt.getPropertyName().equals("owner"))
      {
         // Do nothing.  Avoid the call to "else" below.
      }
      else if (evt.getPropertyName().equals("agentWrapperForNewRepository"))
      {
         // This event rebinds five children and leaves the job and data storage views bound as
         // they were.
         setValueDataSourceView();
         setValueInputPhaseView();
         setValueTransformationView();
         setValueValidationView();
         setValueNavigationView();
      }

      // Runs after every model event, including "owner" and any name that no branch matches.
      setEnableState();
   }

   public void controllerChange(PropertyEvent evt)
   {
   }

   //---------------------------------------------------------------------------------------------
   // JTabbedPane
   //---------------------------------------------------------------------------------------------

   protected JTabbedPane getMainTabbedPane()
   {
      return m_mainTabbedPane;
   }

   protected JTabbedPane buildMainTabbedPane()
   {
      JTabbedPane tabbedPane = new JTabbedPane();
      // Preferred size is 600 by 480 pixels; the tab pane fills the view's center.
      tabbedPane.setPreferredSize(new Dimension(600, 480));

      // The titles and the components below are parallel arrays, so index i of one labels index i
      // of the other; reorder both together, or tabs get the wrong titles.
      String[] titles = {"Data Source", "Input Phase", "Transformation", "Navigation", "Data Storage",
                          "Validation", "Job"};

      Component[] components = {getDataSourceView(), getInputPhaseView(), getTransformationView(),
                               getNavigationView(), getDataStorageView(),
                                getValidationView(), getJobView()};

      for (int i=0; i < titles.length; i++)
      {
         String title = titles[i];
         // Every tab is added with no icon and no tooltip.
         Icon icon = null;
         Component component = components[i];
         String tip = null;
         tabbedPane.addTab(title, icon, component, tip);
      }

      return tabbedPane;
   }

   //---------------------------------------------------------------------------------------------
   // JobView
   //---------------------------------------------------------------------------------------------

   protected JobView getJobView()
   {
      return m_jobView;
   }

   protected JobView buildJobView()
   {
      return new JobView(null);
   }

   /**
    * Whenever a feed has no job yet, a new Job naming the feed is created and added to the feed's
    * repository schedule. Rebinding therefore changes the data, not just the display. With no
    * model, or a repository without a schedule, the view is cleared to null.
    */
   protected void setValueJobView()
   {
      Job job = null;

      // hasModel is tested first, so getFeed is never dereferenced without a feed; a feed whose
      // repository has no schedule also leaves job null.
      if (hasModel() && getFeed().getRepository().getSchedule() != null)
      {
         job = getFeed().getJob();

         if (job == null)
         {
            job = new Job();
            job.setExecutableType(getFeed().getRepositoryItemType());
            job.setExecutableId(getFeed().getExecutableId());
            // The new job is registered in the schedule here, so the schedule gains an entry just
            // by showing or rebinding the feed.
            getFeed().getRepository().getSchedule().addJob(job);
         }
      }

      getJobView().setModel(job);
   }

   //---------------------------------------------------------------------------------------------
   // DataSourceView
   //---------------------------------------------------------------------------------------------

   protected DataSourceView getDataSourceView()
   {
      return m_dataSourceView;
   }

   protected DataSourceView buildDataSourceView()
   {
      return new DataSourceView(null);
   }

   protected void setValueDataSourceView()
   {
      // Unlike its siblings, the data source view takes the whole feed, or null when there is
      // none.
      getDataSourceView().setModel(getFeed());
   }

   //---------------------------------------------------------------------------------------------
   // InputPhaseView
   //---------------------------------------------------------------------------------------------

   protected InputPhaseView getInputPhaseView()
   {
      return m_inputPhaseView;
   }

   protected InputPhaseView buildInputPhaseView()
   {
      return new InputPhaseView(null);
   }

   protected void setValueInputPhaseView()
   {
      // Stays null without a model, which clears the child view instead of leaving the previous
      // feed's input phase shown.
      InputPhase inputPhase = null;

      if (hasModel())
      {
         inputPhase = getFeed().getInputPhase();
      }

      getInputPhaseView().setModel(inputPhase);
   }

   //---------------------------------------------------------------------------------------------
   // TransformationView
   //---------------------------------------------------------------------------------------------

   protected TransformationView getTransformationView()
   {
      return m_transformationView;
   }

   protected TransformationView buildTransformationView()
   {
      return new TransformationView(null);
   }

   protected void setValueTransformationView()
   {
      Transformation transformation = null;

      if (hasModel())
      {
         transformation = getFeed().getTransformation();
      }

      getTransformationView().setModel(transformation);
   }

   //---------------------------------------------------------------------------------------------
   // DataStorageView and ValidationView
   //---------------------------------------------------------------------------------------------

   protected DataStorageView getDataStorageView()
   {
      return m_dataStorageView;
   }

   protected ValidationView getValidationView()
   {
      return m_validationView;
   }

   protected DataStorageView buildDataStorageView()
   {
      return new DataStorageView(null);
   }

   protected ValidationView buildValidationView()
   {
      // Unlike the other builders, this one passes the feed's current validation when a model
      // already exists at build time; setValueValidationView rebinds it afterward either way.
      Validation validation = null;

      if (hasModel())
      {
         validation = getFeed().getValidation();
      }

      return new ValidationView(validation);
   }

   protected void setValueDataStorageView()
   {
      // Null without a model, so the data storage tab is cleared.
      DataStorage dataStorage = null;

      if (hasModel())
      {
         dataStorage = getFeed().getDataStorage();
      }

      getDataStorageView().setModel(dataStorage);
   }

   protected void setValueValidationView()
   {
      Validation validation = null;

      if (hasModel())
      {
         validation = getFeed().getValidation();
      }

      getValidationView().setModel(validation);
   }

   //---------------------------------------------------------------------------------------------
   // NavigationView
   //---------------------------------------------------------------------------------------------

   protected NavigationView getNavigationView()
   {
      return m_navigationView;
   }

   protected NavigationView buildNavigationView()
   {
      return new NavigationView(null);
   }

   protected void setValueNavigationView()
   {
      // Same pattern: null clears the navigation tab when there is no feed.
      Navigation navigation = null;

      if (hasModel())
      {
         navigation = getFeed().getNavigation();
      }

      getNavigationView().setModel(navigation);
   }

   //---------------------------------------------------------------------------------------------
   // Other
   //---------------------------------------------------------------------------------------------

   protected void setEnableState()
   {
      // Load stays enabled even with no feed, and Save needs a feed; the literal names here are
      // the ones main reaches through the FeedController constants.
      getController().getAction("LoadFeed").setEnabled(true);
      getController().getAction("SaveFeed").setEnabled(hasModel());
   }
   
   /**
    * No listeners are registered on the child views, so this pair has nothing to add or remove.
    */
   protected void addChildViewListeners()
   {
   }
   
   protected void removeChildViewListeners()
   {
   }
   

}
